/*
 * Draws into small blank images and checks their pixels one by one. One test narrows and
 * translates the clip and then fills far past the image, showing that only the clip's pixels
 * change. The other draws a two by two region with each of the four transforms and compares where
 * each colour lands, and that the pixels around it stay black.
 */
package javax.microedition.lcdui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class GraphicsTest {
   private static int pixel(Image image, int x, int y) {
      // Masking drops the alpha byte so that only the colour is compared.
      return image.bufferedImage.getRGB(x, y) & 0xFFFFFF;
   }

   @Test
   void clipIsNarrowedAndFollowsTheTranslation() {
      Image image = Image.createImage(6, 6);
      Graphics g = image.getGraphics();
      assertArrayEquals(new int[]{0, 0, 6, 6}, new int[]{g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()});
      g.setClip(1, 1, 4, 4);
      g.clipRect(2, 0, 4, 4);
      // The clip 1 to 4 by 1 to 4, cut by 2 to 5 by 0 to 3, leaves x 2 to 4 and y 1 to 3, which is
      // 3 by 3 at 2,1.
      assertArrayEquals(new int[]{2, 1, 3, 3}, new int[]{g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()});
      g.translate(1, 1);
      g.translate(1, 0);
      // After a total translation of 2,1 the same clip reads as 0,0 in the translated coordinates.
      assertArrayEquals(new int[]{2, 1, 0, 0, 3, 3}, new int[]{g.getTranslateX(), g.getTranslateY(), g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()});
      g.setColor(0xFF0000);
      // The fill covers the whole image and more, yet only the clip's 3 by 3 block turns red, so
      // the clip holds through the translation.
      g.fillRect(-5, -5, 20, 20);

      for(int y = 0; y < 6; ++y) {
         for(int x = 0; x < 6; ++x) {
            boolean inside = x >= 2 && x <= 4 && y >= 1 && y <= 3;
            assertEquals(inside?0xFF0000:0, pixel(image, x, y), x + "," + y);
         }
      }
   }

   @Test
   void regionIsDrawnAsIsFlippedMirroredAndTurned() {
      // A 3 x 3 source whose lower right 2 x 2 region holds four colours.
      Image source = Image.createImage(3, 3);
      Graphics s = source.getGraphics();
      int[][] colours = {{0x000011, 0x000022}, {0x000033, 0x000044}};
      for(int y = 0; y < 2; ++y) {
         for(int x = 0; x < 2; ++x) {
            s.setColor(colours[y][x]);
            s.fillRect(1 + x, 1 + y, 1, 1);
         }
      }

      for(int transform = 0; transform < 4; ++transform) {
         Image target = Image.createImage(4, 3);
         // The region lands at 1,1 in the 4 by 3 target, filling columns 1 and 2 of rows 1 and 2.
         target.getGraphics().drawRegion(source, 1, 1, 2, 2, transform, 1, 1, 0);
         boolean flip = transform == 1 || transform == 3;
         boolean mirror = transform == 2 || transform == 3;
         for(int y = 0; y < 2; ++y) {
            for(int x = 0; x < 2; ++x) {
               // Flip and mirror reverse the row and column index; transform 3 puts colours[1][1],
               // 0x000044, at target 1,1.
               int expected = colours[flip?1 - y:y][mirror?1 - x:x];
               assertEquals(expected, pixel(target, 1 + x, 1 + y), "transform " + transform);
            }
         }

         // The corner and column 3 lie outside the region and must stay black.
         assertEquals(0, pixel(target, 0, 0));
         assertEquals(0, pixel(target, 3, 1));
      }
   }
}
