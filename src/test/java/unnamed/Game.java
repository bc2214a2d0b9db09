package unnamed;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import com.telbelia.j2em.EmulatorCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.App;

/**
 * Starts app.App as the emulator does and runs its game loop tick by tick on the test's thread:
 * update, then paint onto a screen image. Keys go to GameLoop as the phone's codes.
 */
final class Game {
   static final int FIRE = -5;
   static final int LEFT_SOFT = -6;
   static final int RIGHT_SOFT = -7;
   private static final Graphics screen = Image.createImage(240, 320).getGraphics();
   static int ticks;

   // GameLoop's own thread waits for an emulator tick that never comes, so the test ticks instead.
   static void start(File records) {
      EmulatorCanvas.getInstance().setPathPattern(new File(records, "%s.rms").getPath());
      new App().startApp();
   }

   static Scene scene() {
      return Phone.field(GameLoop.instance, "currentScene");
   }

   static void tick() {
      scene().update();
      GameLoop.instance.paint(screen);
      ++ticks;
   }

   static void tickUntil(BooleanSupplier condition) {
      for(int count = 0; !condition.getAsBoolean(); ++count) {
         assertTrue(count < 20000, "timed out");
         tick();
      }
   }

   static void press(int code) {
      GameLoop.instance.keyPressed(code);
      GameLoop.instance.keyReleased(code);
   }

   static byte state() {
      return Phone.<Byte>field(GameScreen.class, "state");
   }

   static char[] word() {
      return Phone.field(GameScreen.class, "word");
   }

   static boolean revealed(int index) {
      return (Phone.<Long>field(GameScreen.class, "revealedMask") & 1L << index) != 0L;
   }

   // From the main menu: play, then fire on the chapter view; returns once the first word shows.
   static void newGame() {
      press(FIRE);
      press(FIRE);
      tickUntil(() -> scene() == App.gameScreen && state() == 8);
   }

   // Picks a letter with its key, pressing another key first so that the count starts anew.
   static void pick(char letter) {
      char[][] keys = Phone.field(App.gameScreen, "keyLetters");
      for(int key = 2; key <= 9; ++key) {
         int index = new String(keys[key]).indexOf(letter);
         if(index >= 0) {
            press(48 + (key == 2?3:2));
            for(int count = 0; count <= index; ++count) {
               press(48 + key);
            }
         }
      }
   }

   // Commits the letter and waits until the game takes the next one, or has moved on.
   static void guess(char letter) {
      pick(letter);
      press(FIRE);
      tickUntil(() -> state() != 12 && state() != 100);
   }

   // Guesses every hidden letter of the word.
   static void solve() {
      char[] word = word();
      for(int index = 0; index < word[0]; ++index) {
         if(!revealed(index)) {
            guess(word[index + 1]);
         }
      }
   }

   // The words of a list, in order.
   static String[] words(String path) throws IOException {
      try (DataInputStream in = new DataInputStream(Game.class.getResourceAsStream(path))) {
         byte[] lengths = new byte[in.readShort()];
         in.readFully(lengths);
         String[] words = new String[lengths.length];
         for(int index = 0; index < words.length; ++index) {
            byte[] letters = new byte[lengths[index]];
            in.readFully(letters);
            words[index] = new String(letters, "ISO-8859-1");
         }

         return words;
      }
   }
}
