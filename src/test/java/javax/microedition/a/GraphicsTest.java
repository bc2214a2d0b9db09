package javax.microedition.a;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class GraphicsTest {
   private static int pixel(f image, int x, int y) {
      return image.a.getRGB(x, y) & 0xFFFFFF;
   }

   @Test
   void clipIsNarrowedAndFollowsTheTranslation() {
      f image = f.a(6, 6);
      e g = image.a();
      assertArrayEquals(new int[]{0, 0, 6, 6}, new int[]{g.c(), g.d(), g.b(), g.a()});
      g.c(1, 1, 4, 4);
      g.a(2, 0, 4, 4);
      assertArrayEquals(new int[]{2, 1, 3, 3}, new int[]{g.c(), g.d(), g.b(), g.a()});
      g.a(1, 1);
      g.a(1, 0);
      assertArrayEquals(new int[]{2, 1, 0, 0, 3, 3}, new int[]{g.e(), g.f(), g.c(), g.d(), g.b(), g.a()});
      g.a(0xFF0000);
      g.b(-5, -5, 20, 20);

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
      f source = f.a(3, 3);
      e s = source.a();
      int[][] colours = {{0x000011, 0x000022}, {0x000033, 0x000044}};
      for(int y = 0; y < 2; ++y) {
         for(int x = 0; x < 2; ++x) {
            s.a(colours[y][x]);
            s.b(1 + x, 1 + y, 1, 1);
         }
      }

      for(int transform = 0; transform < 4; ++transform) {
         f target = f.a(4, 3);
         target.a().a(source, 1, 1, 2, 2, transform, 1, 1, 0);
         boolean flip = transform == 1 || transform == 3;
         boolean mirror = transform == 2 || transform == 3;
         for(int y = 0; y < 2; ++y) {
            for(int x = 0; x < 2; ++x) {
               int expected = colours[flip?1 - y:y][mirror?1 - x:x];
               assertEquals(expected, pixel(target, 1 + x, 1 + y), "transform " + transform);
            }
         }

         assertEquals(0, pixel(target, 0, 0));
         assertEquals(0, pixel(target, 3, 1));
      }
   }
}
