/*
 * Draws into an off-screen 40 by 30 image and compares its pixels to check the bitmap font, the
 * scrolling text drawn with it, and that a file read which runs short fails with end of file.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.util.Arrays;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.App;

/**
 * The bitmap font that all texts are drawn with, the file it is read from and the scrolling text.
 */
class GlyphFontTest {
   private final GlyphFont font = new GlyphFont("/fnt.f");

   /**
    * Returns every pixel row by row with a scan width of 40, so pixel (x, y) sits at index y * 40
    * + x.
    */
   private static int[] drawn(Consumer<Graphics> draw) {
      Image image = Image.createImage(40, 30);
      draw.accept(image.getGraphics());
      return image.bufferedImage.getRGB(0, 0, 40, 30, null, 0, 40);
   }

   @Test
   void codesAboveTheByteRangeAreDrawnByTheirLowByte() {
      int[] letter = drawn(g -> this.font.drawString(g, "A", 2, 2, 0));
      assertTrue(Arrays.stream(letter).anyMatch(rgb -> (rgb & 0xFFFFFF) != 0));
      // U+0141 has the low byte 0x41, the code of "A", so the string and the single char must both
      // give the same pixels as "A".
      assertArrayEquals(letter, drawn(g -> this.font.drawString(g, "\u0141", 2, 2, 0)));
      assertArrayEquals(letter, drawn(g -> this.font.drawChar(g, '\u0141', 2, 2, 0)));
   }

   @Test
   void aFileThatEndsEarlyEndsTheReadWithEndOfFile() {
      assertThrows(EOFException.class, () -> GameLoop.readFully(new ByteArrayInputStream(new byte[3]), new byte[8], 0, 8));
   }

   @Test
   void scrollingTextIsDrawnAtTheGivenPosition() {
      App.setTextLines(this.font, new String[]{"A"}, 20, 10);
      int[] pixels = drawn(g -> App.drawScrolling(g, 12, 9, 0, 0x0000FF));
      assertEquals(0, pixels[0] & 0xFFFFFF);
      // Index 9 * 40 + 12 is column 12, row 9: the text starts exactly there, and the row above
      // stays black.
      assertEquals(0x0000FF, pixels[9 * 40 + 12] & 0xFFFFFF);
      assertEquals(0, pixels[8 * 40 + 12] & 0xFFFFFF);
   }
}
