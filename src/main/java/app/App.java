/*
 * Holds the static helpers and state shared by a MIDlet game: start and shutdown through GameLoop,
 * a saved sound flag and high score, music playback, random numbers, text loading with word
 * wrapping, a scrolling text panel, screen metrics and a curtain transition between scenes.
 * startApp must run first, because it launches GameLoop.instance, which loadTextLines, playMusic
 * and scene changes rely on. The text panel needs setTextLines before drawScrolling, and
 * clearTextLines releases its buffers. A transition begins with startTransition and advances with
 * one drawTransition call per frame, which switches to the pending scene once the curtain has
 * covered the screen.
 */
package app;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.GameLoop;
import unnamed.GameScreen;
import unnamed.GlyphFont;
import unnamed.MenuScreen;
import unnamed.Scene;

public class App extends MIDlet {
   public static short highScore;
   private static Random random;
   private static Object midiPlayer;
   public static MenuScreen menuScreen;
   public static GameScreen gameScreen;
   public static String[] texts;
   public static boolean soundEnabled;
   public static String currentMusic;
   public static short lineCount;
   /**
    * Left x of each panel line, so that the line is centered in areaWidth.
    */
   private static short[] lineOffsets;
   public static String[] textLines;
   private static GlyphFont font;
   private static int areaWidth;
   private static int areaHeight;
   /**
    * Scroll value of the frame now held in bufferA; Integer.MAX_VALUE means there is no valid
    * frame, so the next draw repaints everything.
    */
   private static int scrollY;
   /**
    * bufferA holds the last drawn panel frame and bufferB is the scratch frame; drawScrolling
    * swaps them after each redraw.
    */
   private static Image bufferA;
   private static Graphics graphicsA;
   private static Image bufferB;
   private static Graphics graphicsB;
   public static boolean initialized;
   public static int screenWidth;
   public static int screenHeight;
   private static int centerX;
   private static int centerY;
   public static int offsetX;
   public static int offsetY;
   public static int viewWidth;
   public static int viewHeight;
   public static int halfViewWidth;
   public static int halfViewHeight;
   public static byte transitionType;
   public static boolean transitionActive;
   private static int transitionSpeed;
   /**
    * Y of the lower curtain row; it starts at -52, one tile height, so the curtain begins fully
    * above the screen.
    */
   private static int transitionPos;
   private static Image cortinaTop;
   private static Image cortinaBottom;
   /**
    * When it is non-null on the frame where the curtain closes, it draws texts[6] centered on the
    * screen.
    */
   public static GlyphFont textRenderer;
   private static Scene pendingScene;

   public App() {
      soundEnabled = true;
      midiPlayer = null;
      currentMusic = null;
   }

   public static int sign(int value) {
      return value < 0?-1:(value > 0?1:0);
   }

   /**
    * The bounds may come in either order; for example clamp(7, 5, 0) and clamp(7, 0, 5) both give
    * 5.
    */
   public static int clamp(int value, int bound1, int bound2) {
      if(bound1 <= bound2) {
         if(value < bound1) {
            return bound1;
         }

         if(value > bound2) {
            return bound2;
         }
      } else {
         if(value < bound2) {
            return bound2;
         }

         if(value > bound1) {
            return bound1;
         }
      }

      return value;
   }

   public static int randomBelow(int bound) {
      // Masking off the sign bit keeps the value non-negative, so for a positive bound the result
      // lies in 0 to bound - 1.
      return (random.nextInt() & Integer.MAX_VALUE) % bound;
   }

   public static int randomRange(int min, int max) {
      // Both ends are inclusive: randomRange(3, 5) picks from 3, 4 and 5.
      return min + (random.nextInt() & Integer.MAX_VALUE) % (max - min + 1);
   }

   public static final void playMusic(String name, int loopCount) {
      // A request for the tune already playing is ignored, so that tune is not restarted; with
      // sound off nothing plays.
      if(soundEnabled && !name.equals(currentMusic)) {
         stopMusic();
         currentMusic = name;
         midiPlayer = GameLoop.instance.loadSound(name, "audio/midi");
         GameLoop.startSound(midiPlayer, loopCount);
      }

   }

   public static final void stopMusic() {
      if(midiPlayer != null) {
         // Clearing currentMusic lets a later playMusic with the same name start it again.
         currentMusic = null;
         GameLoop.stopSound(midiPlayer);
         midiPlayer = null;
      }

   }

   public static void saveSettings() {
      // The current score is folded into highScore before saving, so the saved value never goes
      // down.
      if(GameScreen.score > highScore) {
         highScore = GameScreen.score;
      }

      // Record layout, read back in startApp(): byte 0 is the sound flag, bytes 1 to 4 the high
      // score as an int.
      byte[] data;
      (data = new byte[5])[0] = (byte)(soundEnabled?1:0);
      GameLoop.writeInt(highScore, data, 1);
      // The settings are written as a single record under the name AHORCADO, which startApp reads
      // back as records[0].
      GameLoop.writeRecords("AHORCADO", new byte[][]{data});
   }

   // Sets up the game loop, texts, screens and saved settings on first start
   public final void startApp() {
      // Initialization runs once; a resumed MIDlet already has a GameLoop instance and keeps its
      // state.
      if(GameLoop.instance == null) {
         GameLoop.launch(this);
         GameLoop.instance.frameDelay = 62L;
         // A max width of 0 splits lines only at newlines, so no font is needed.
         texts = loadTextLines("/texts.txt", null, 0);
         menuScreen = new MenuScreen();
         gameScreen = new GameScreen();
         byte[][] records;
         if((records = GameLoop.readRecords("AHORCADO")) != null) {
            byte[] data;
            soundEnabled = (data = records[0])[0] != 0;
            highScore = (short)GameLoop.readInt(data, 1);
         }

         // Reseeding here replaces the seed set during class initialization.
         random.setSeed(System.currentTimeMillis());
         GameLoop.instance.setScene(menuScreen);
      }

   }

   // Stops the game loop and waits for its thread to finish
   public final void destroyApp() {
      GameLoop.instance.stop(false);

      try {
         // Joining makes sure the loop thread has ended before the MIDlet is gone; any error from
         // the join is ignored.
         if(GameLoop.instance.thread.isAlive()) {
            GameLoop.instance.thread.join();
         }

      } catch (Exception e) {
      }
   }

   public static String[] loadTextLines(String path, GlyphFont textFont, int maxWidth) {
      // The path is resolved against the class of GameLoop.instance, so startApp must have
      // launched it; a leading slash makes the path absolute, and a missing resource yields null.
      return wrapText(GameLoop.instance.getClass().getResourceAsStream(path), textFont, maxWidth);
   }

   public static String[] loadTextLinesFromBytes(byte[] bytes, GlyphFont textFont, int maxWidth) {
      return wrapText(new ByteArrayInputStream(bytes), textFont, maxWidth);
   }

   /**
    * Reads the stream into lines, breaking at newlines and, when maxWidth is non-zero, at the last
    * space or newline before the width would be exceeded, or mid-word if there is none. It returns
    * null for a null stream or for a read error other than end of file, and the text left at end
    * of file becomes the last line. With maxWidth 0, textFont may be null.
    */
   private static String[] wrapText(InputStream input, GlyphFont textFont, int maxWidth) {
      int length = 0;
      char[] buffer = new char[256];
      Vector lines = new Vector();
      String[] result = null;
      int lineWidth = 0;
      int breakPos = 0;
      boolean utf16 = false;
      if(input != null) {
         DataInputStream in = new DataInputStream(input);
         char ch = 32;

         // a leading 0xFE byte marks UTF-16 text, otherwise one byte per char
         try {
            int first;
            if((first = in.readByte() & 255) == 254) {
               // Skips the second byte of the byte-order mark; after that, characters are read as
               // big-endian byte pairs.
               in.readByte();
               utf16 = true;
               ch = in.readChar();
            } else {
               ch = (char)first;
            }
         } catch (Exception e) {
         }

         try {
            while(true) {
               boolean readNext = true;
               // The character is stored at length but only counted once it fits, so an
               // overflowing character is overwritten on the next pass.
               buffer[length] = ch;
               if(ch == 32 || ch == 10) {
                  // The remembered space or newline is dropped from both lines when wrapping.
                  breakPos = length;
               }

               int charWidth = maxWidth != 0?textFont.charWidth(ch):0;
               // Example with width 10 and every char 3 wide: "ab cd" overflows at c (12 > 10), so
               // "ab" is emitted, nothing is carried, and "cd" ends up as the last line.
               if(ch != 10 && lineWidth + charWidth <= maxWidth) {
                  ++length;
                  lineWidth += charWidth;
               } else {
                  // With no break point in the line, the line is cut just before the overflowing
                  // character.
                  if(breakPos == 0) {
                     breakPos = length;
                  }

                  lines.addElement(new String(buffer, 0, breakPos));
                  if(maxWidth != 0 && breakPos < length) {
                     // carry the text after the break over to the next line
                     lineWidth = 0;
                     ++breakPos;
                     int carried = 0;

                     for(; breakPos < length; ++breakPos) {
                        lineWidth += textFont.charWidth(buffer[carried] = buffer[breakPos]);
                        ++carried;
                     }

                     length = carried;
                  } else {
                     length = 0;
                     lineWidth = 0;
                  }

                  breakPos = 0;
                  if(ch == 10) {
                     readNext = true;
                  } else {
                     // The overflowing character has not been placed yet, so it is processed again
                     // without reading a new one.
                     readNext = false;
                  }
               }

               if(readNext) {
                  ch = utf16?in.readChar():(char)(in.readByte() & 255);
               }
            }
         } catch (EOFException e) {
            // End of file is the normal exit from the read loop.
            lines.addElement(new String(buffer, 0, length));
            result = new String[lines.size()];
            lines.copyInto(result);
         } catch (IOException e) {
            ;
         }

         try {
            in.close();
         } catch (IOException e) {
            ;
         }
      }

      lines.removeAllElements();
      return result;
   }

   public static void setTextLines(GlyphFont textFont, String[] lines, int width, int height) {
      font = textFont;
      // Forces the next drawScrolling to redraw the whole area.
      scrollY = Integer.MAX_VALUE;
      areaWidth = width;
      areaHeight = height;
      textLines = lines;
      lineCount = (short)lines.length;
      // The offset array is reused when large enough, so it may be longer than lineCount.
      if(lineOffsets == null || lineOffsets.length < lines.length) {
         lineOffsets = new short[lineCount];
      }

      for(int index = 0; index < lineCount; ++index) {
         // The shift binds looser than the minus, so this is half the free width: width 100 and a
         // 60-pixel line give 20.
         lineOffsets[index] = (short)(width - font.stringWidth(textLines[index]) >> 1);
      }

   }

   public static void clearTextLines() {
      if(lineCount != 0) {
         font = null;

         for(int index = 0; index < lineCount; ++index) {
            textLines[index] = null;
         }

         textLines = null;
         // Dropping the buffers makes the next drawScrolling allocate new ones.
         bufferB = bufferA = null;
         graphicsB = graphicsA = null;
         lineCount = 0;
      }

   }

   /**
    * Draws the lines set by setTextLines at content offset scroll, 0 or negative to move the text
    * up. The previous frame is kept in bufferA and shifted, so a small scroll redraws only one
    * strip.
    */
   public static void drawScrolling(Graphics graphics, int x, int y, int scroll, int background) {
      if(lineCount != 0) {
         if(scroll != scrollY) {
            if(bufferA == null) {
               // The buffers are created lazily at the area size given to setTextLines.
               bufferA = Image.createImage(areaWidth, areaHeight);
               graphicsA = bufferA.getGraphics();
               bufferB = Image.createImage(areaWidth, areaHeight);
               graphicsB = bufferB.getGraphics();
            }

            // Counts the rows scrolled past, capped at the area height so that a large jump
            // redraws the area only once.
            int delta = Math.min(Math.abs(scrollY - scroll), areaHeight);
            int bottom;
            int top;
            // only the strip uncovered by the scroll is cleared and redrawn
            if(scroll < scrollY) {
               // Example with areaHeight 100, scrollY 0 and scroll -5: bottom is 104 and top is
               // 100, the content rows newly shown at the bottom of the area.
               top = (bottom = -scroll + areaHeight - 1) - delta + 1;
            } else {
               bottom = (top = -scroll) + delta - 1;
            }

            // Each line is lineHeight pixels tall; rows past the text are clamped to the first or
            // last line.
            int firstRow = top / font.lineHeight;
            int lastRow = bottom / font.lineHeight;
            int first = clamp(firstRow, 0, lineCount - 1);
            int last = clamp(lastRow, 0, lineCount - 1);
            // The old frame is copied shifted by the scroll change (-5 in the example), which
            // leaves only the uncovered strip stale.
            graphicsB.drawImage(bufferA, 0, scroll - scrollY, 0);
            scrollY = scroll;
            graphicsB.setColor(background);
            // Adding scroll turns content rows into area rows; in the example this clears area
            // rows 95 to 99.
            graphicsB.fillRect(0, top + scroll, areaWidth, bottom - top + 1);

            // Each line is placed at its content y plus scroll, the same mapping the cleared strip
            // uses.
            for(int lineY = scroll + first * font.lineHeight; first <= last; lineY += font.lineHeight) {
               font.drawString(graphicsB, textLines[first], lineOffsets[first], lineY, 0);
               ++first;
            }

            // Swapping leaves the new frame in bufferA for the next call to shift.
            Image swapBuffer = bufferA;
            bufferA = bufferB;
            bufferB = swapBuffer;
            Graphics swapGraphics = graphicsA;
            graphicsA = graphicsB;
            graphicsB = swapGraphics;
         }

         // When the scroll is unchanged, the cached frame is drawn again as it is.
         graphics.drawImage(bufferA, x, y, 0);
      }

   }

   public static final void updateScreenMetrics() {
      screenWidth = Displayable.getWidth();
      screenHeight = Displayable.getHeight();
      centerX = screenWidth >> 1;
      centerY = screenHeight >> 1;
      // Example: a 320 by 480 screen gives a 240 by 320 view with offsetX 40 and offsetY 80, which
      // centers the view.
      viewWidth = Math.min(screenWidth, 240);
      viewHeight = Math.min(screenHeight, 320);
      halfViewWidth = viewWidth >> 1;
      halfViewHeight = viewHeight >> 1;
      offsetX = screenWidth - viewWidth >> 1;
      offsetY = screenHeight - viewHeight >> 1;
      initialized = true;
   }

   /**
    * This only records the request; drawTransition does the work frame by frame, starting from
    * wherever transitionPos was left.
    */
   public static void startTransition(byte type, Scene nextScene, int speed) {
      transitionActive = true;
      pendingScene = nextScene;
      transitionType = type;
      transitionSpeed = speed;
   }

   public static void drawTransition(Graphics graphics) {
      if(transitionActive) {
         // Type 3 is set once the lowering curtain reaches the bottom; on the next frame the
         // pending scene is switched in and the transition ends, though that frame still draws the
         // curtain.
         if(transitionType == 3) {
            transitionActive = false;
            textRenderer = null;
            if(pendingScene != null) {
               GameLoop.instance.setScene(pendingScene);
            }
         }

         switch(transitionType) {
         case 1:
            // Type 1 lowers the curtain by transitionSpeed each frame until it reaches
            // screenHeight - 18.
            if(transitionPos < screenHeight - 18) {
               transitionPos += transitionSpeed;
            } else {
               transitionType = 3;
            }
            break;
         case 2:
            // Type 2 raises the curtain back to -52, then clears the transition and the curtain
            // images.
            if(transitionPos > -52) {
               transitionPos -= transitionSpeed;
            } else {
               transitionActive = false;
               transitionType = 0;
               cortinaBottom = null;
               cortinaTop = null;
            }
         }

         // The images are loaded on first use; a load failure is ignored.
         if(cortinaTop == null) {
            try {
               cortinaTop = Image.createImage("/cortina1.png");
               cortinaBottom = Image.createImage("/cortina2.png");
            } catch (IOException e) {
               ;
            }
         }

         // Upper tiles fill everything above the lower row in 52-pixel steps, and columns start at
         // the right edge so that a partial tile lands at the left: with screenWidth 240 the
         // columns are 188, 136, 84, 32 and -20.
         for(int row = transitionPos - 52; row > -52; row -= 52) {
            for(int column = screenWidth - 52; column > -52; column -= 52) {
               graphics.drawImage(cortinaTop, column, row, 0);
            }
         }

         for(int column = screenWidth - 52; column > -52; column -= 52) {
            graphics.drawImage(cortinaBottom, column, transitionPos, 0);
         }

         // The text appears only on the frame where type 3 is set, because the next frame clears
         // textRenderer first.
         if(transitionType == 3 && textRenderer != null) {
            textRenderer.drawString(graphics, texts[6], centerX, centerY, 17);
         }

      }
   }

   static {
      // These defaults apply until startApp reads the saved settings.
      highScore = 200;
      random = new Random(System.currentTimeMillis());
      midiPlayer = null;
      currentMusic = null;
      lineCount = 0;
      lineOffsets = null;
      textLines = null;
      bufferA = null;
      graphicsA = null;
      bufferB = null;
      graphicsB = null;
      initialized = false;
      transitionType = 0;
      transitionActive = false;
      transitionPos = -52;
      textRenderer = null;
      pendingScene = null;
   }
}
