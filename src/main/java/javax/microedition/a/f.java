package javax.microedition.a;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

/**
 * An image over a BufferedImage: a new mutable one, or one decoded from a resource or from PNG
 * bytes.
 */
public final class f {
   public BufferedImage a;

   private f(BufferedImage image) {
      this.a = image;
   }

   public static f a(int width, int height) {
      return new f(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB));
   }

   public static f a(String path) throws IOException {
      InputStream stream = f.class.getResourceAsStream(path);
      if(stream == null) {
         throw new IOException("No resource " + path);
      }

      try {
         return new f(ImageIO.read(stream));
      } finally {
         stream.close();
      }
   }

   public static f a(byte[] data, int offset, int length) {
      try {
         return new f(ImageIO.read(new ByteArrayInputStream(data, offset, length)));
      } catch (IOException e) {
         throw new UncheckedIOException(e);
      }
   }

   public final e a() {
      return new e(this.a.createGraphics(), this.a.getWidth(), this.a.getHeight());
   }

   public final int c() {
      return this.a.getWidth();
   }

   public final int b() {
      return this.a.getHeight();
   }
}
