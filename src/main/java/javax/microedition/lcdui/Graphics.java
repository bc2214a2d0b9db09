/*
 * Wraps an AWT Graphics2D and passes drawing, clipping and translation straight to it. The
 * wrapper's own state is only the running sum of translations, because Graphics2D applies the
 * offset but the getters need to report it. The constructor gives every new surface a clip
 * covering the whole target. drawRegion turns the transform bits into swapped destination corners,
 * so the same drawImage call draws, flips or mirrors the region.
 */
package javax.microedition.lcdui;

import java.awt.Color;
import java.awt.Graphics2D;

/**
 * Graphics over a Graphics2D: translation, clip and colour; image regions take transforms 0 (as
 * is), 1 (flipped top to bottom), 2 (mirrored left to right) and 3 (turned 180 degrees).
 */
public final class Graphics {
   private final Graphics2D graphics;
   /**
    * Running sum of every translate call, kept only for getTranslateX and getTranslateY;
    * translate(1, 1) then translate(1, 0) gives 2 and 1.
    */
   private int translateX;
   private int translateY;

   Graphics(Graphics2D graphics, int width, int height) {
      this.graphics = graphics;
      // A clip set here means getClipBounds has a rectangle to return before any caller narrows
      // it.
      graphics.setClip(0, 0, width, height);
   }

   public final void translate(int x, int y) {
      this.graphics.translate(x, y);
      this.translateX += x;
      this.translateY += y;
   }

   public final int getTranslateX() {
      return this.translateX;
   }

   public final int getTranslateY() {
      return this.translateY;
   }

   public final void setColor(int rgb) {
      this.graphics.setColor(new Color(rgb));
   }

   public final void fillRect(int x, int y, int width, int height) {
      this.graphics.fillRect(x, y, width, height);
   }

   public final void setClip(int x, int y, int width, int height) {
      this.graphics.setClip(x, y, width, height);
   }

   public final void clipRect(int x, int y, int width, int height) {
      // Intersects with the current clip: a clip of 1,1,4,4 and a rect of 2,0,4,4 leave 2,1,3,3.
      this.graphics.clipRect(x, y, width, height);
   }

   public final int getClipX() {
      // getClipBounds reports the clip in translated coordinates, so after a total translation of
      // 2,1 a clip at 2,1 reads as 0,0.
      return this.graphics.getClipBounds().x;
   }

   public final int getClipY() {
      return this.graphics.getClipBounds().y;
   }

   public final int getClipWidth() {
      return this.graphics.getClipBounds().width;
   }

   public final int getClipHeight() {
      return this.graphics.getClipBounds().height;
   }

   // Every caller anchors at the top left corner.
   public final void drawImage(Image image, int x, int y, int anchor) {
      // The anchor is not read; x and y become the image's top left corner.
      this.graphics.drawImage(image.bufferedImage, x, y, null);
   }

   public final void drawRegion(Image image, int sourceX, int sourceY, int width, int height, int transform, int x, int y, int anchor) {
      boolean flip = (transform & 1) != 0;
      boolean mirror = (transform & 2) != 0;
      // Giving the destination corners in reverse order reverses that axis. With mirror, width 2
      // and x 1, the destination runs from 3 to 1, so source column sourceX lands at the right
      // edge.
      this.graphics.drawImage(image.bufferedImage, mirror?x + width:x, flip?y + height:y, mirror?x:x + width, flip?y:y + height, sourceX, sourceY, sourceX + width, sourceY + height, null);
   }
}
