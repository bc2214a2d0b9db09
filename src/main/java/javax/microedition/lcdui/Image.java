/*
 * Holds a BufferedImage made blank at a given size or decoded by ImageIO from a class path
 * resource or a byte range. getGraphics builds a new Graphics over the buffer on each call, so
 * each surface starts with a clip covering the whole image and no translation.
 */
package javax.microedition.lcdui;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;

/**
 * An image over a BufferedImage: a new mutable one, or one decoded from a resource or from PNG
 * bytes.
 */
public final class Image {
   /**
    * Graphics reads this field to draw the image, and tests read pixels straight from it.
    */
   public BufferedImage bufferedImage;

   private Image(BufferedImage image) {
      this.bufferedImage = image;
   }

   public static Image createImage(int width, int height) {
      // TYPE_INT_RGB has no alpha, and a new buffer's pixels are all zero, so a fresh image is
      // black.
      return new Image(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB));
   }

   public static Image createImage(String path) throws IOException {
      // The path is resolved through Image's class, where a leading slash names a root of the
      // class path.
      InputStream stream = Image.class.getResourceAsStream(path);
      if(stream == null) {
         throw new IOException("No resource " + path);
      }

      try {
         return new Image(ImageIO.read(stream));
      } finally {
         // Runs whether or not decoding throws, so the stream is closed on both paths.
         stream.close();
      }
   }

   public static Image createImage(byte[] data, int offset, int length) {
      try {
         return new Image(ImageIO.read(new ByteArrayInputStream(data, offset, length)));
      } catch (IOException e) {
         // This overload declares no checked exception, so a decoding failure leaves as an
         // unchecked one.
         throw new UncheckedIOException(e);
      }
   }

   public final Graphics getGraphics() {
      return new Graphics(this.bufferedImage.createGraphics(), this.bufferedImage.getWidth(), this.bufferedImage.getHeight());
   }

   public final int getWidth() {
      return this.bufferedImage.getWidth();
   }

   public final int getHeight() {
      return this.bufferedImage.getHeight();
   }
}
