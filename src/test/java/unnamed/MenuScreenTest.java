/*
 * Walks the menu as a player would, in one run of the program started once before all tests. The
 * tests run in their stated order, and each begins where the one before left the menu, so the
 * cursor, the sound setting and the state carry over. Helpers read the menu's private fields by
 * reflection.
 */
package unnamed;

import static java.awt.event.KeyEvent.VK_DOWN;
import static java.awt.event.KeyEvent.VK_ESCAPE;
import static java.awt.event.KeyEvent.VK_LEFT;
import static java.awt.event.KeyEvent.VK_NUMPAD0;
import static java.awt.event.KeyEvent.VK_NUMPAD5;
import static java.awt.event.KeyEvent.VK_RIGHT;
import static java.awt.event.KeyEvent.VK_SPACE;
import static java.awt.event.KeyEvent.VK_UP;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import app.App;

/**
 * The menu's jobs, one after another in one run of the program, as a player reaches them.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MenuScreenTest {
   @TempDir
   static File records;

   @BeforeAll
   static void start() {
      Phone.start(records);
   }

   private static String label() {
      return Phone.field(App.menuScreen, "currentLabel");
   }

   private static String[] labels() {
      return Phone.field(App.menuScreen, "labels");
   }

   private static int scrollY() {
      return Phone.<Integer>field(App.menuScreen, "scrollY");
   }

   /**
    * Right wraps from the last item to the first, so from item 5, choose(1) presses right twice,
    * reaching 0 and then 1, before pressing fire.
    */
   private static void choose(int item) {
      while(Phone.<Byte>field(App.menuScreen, "selectedIndex") != item) {
         Phone.press(VK_RIGHT);
      }

      Phone.press(VK_SPACE);
   }

   @Test
   @Order(1)
   void splashFallsAndBouncesThenAnyKeyShowsTheMenu() {
      // The splash starts in state 2 with the top-left pixel at 0xFF6600; waiting for a negative
      // splashVelY1 catches the bounce.
      Phone.waitUntil(() -> MenuScreen.state == 2 && Phone.pixel(0, 0) == 0xFF6600);
      Phone.waitUntil(() -> Phone.<Integer>field(App.menuScreen, "splashVelY1") < 0);
      // The key is held until state 4 is reached rather than pressed once, so it is still down
      // whenever that change happens.
      Phone.hold(VK_NUMPAD5);
      Phone.waitUntil(() -> MenuScreen.state == 4);
      Phone.release(VK_NUMPAD5);
      Phone.waitUntil(() -> Phone.pixel(0, 0) != 0xFF6600);
      assertEquals(labels()[0], label());
   }

   @Test
   @Order(2)
   void leftAndRightGoThroughTheSixItems() {
      for(int item = 1; item <= 6; ++item) {
         Phone.press(VK_RIGHT);
         // At item 6 the index 6 % 6 = 0 wraps to the first label; startsWith allows for text
         // added after a label, as with the sound item below.
         assertTrue(label().startsWith(labels()[item % 6]));
      }

      Phone.press(VK_LEFT);
      assertEquals(labels()[5], label());
      assertEquals("/title.mid", App.currentMusic);
   }

   @Test
   @Order(3)
   void soundSwitchesOffAndOnAndTheLabelSaysWhich() {
      choose(1);
      assertFalse(App.soundEnabled);
      // With sound off the label is item 1's text followed by labels[8]; switched back on, it ends
      // with labels[7].
      assertEquals(labels()[1] + labels()[8], label());
      Phone.press(VK_SPACE);
      assertTrue(App.soundEnabled);
      assertEquals(labels()[1] + labels()[7], label());
   }

   @Test
   @Order(4)
   void highScoreViewShows200AndAnyKeyLeavesIt() {
      choose(2);
      assertEquals(8, MenuScreen.state);
      assertEquals(200, App.highScore);
      Phone.press(VK_NUMPAD0);
      assertEquals(4, MenuScreen.state);
   }

   @Test
   @Order(5)
   void helpScrollsWithDownAndUpAndFireGoesBack() {
      choose(3);
      assertEquals(6, MenuScreen.state);
      Phone.hold(VK_DOWN);
      Phone.waitUntil(() -> scrollY() < -20);
      Phone.release(VK_DOWN);
      Phone.hold(VK_UP);
      // Waiting for exactly 0 needs up to stop at the top; scrolling past it would time out.
      Phone.waitUntil(() -> scrollY() == 0);
      Phone.release(VK_UP);
      Phone.hold(VK_SPACE);
      Phone.waitUntil(() -> MenuScreen.state == 4);
      Phone.release(VK_SPACE);
      assertNull(App.textLines);
   }

   @Test
   @Order(6)
   void aboutScrollsUpByItselfAndASoftKeyGoesBack() {
      choose(4);
      assertEquals(5, MenuScreen.state);
      int start = scrollY();
      // No key is held, yet scrollY must fall by more than 5.
      Phone.waitUntil(() -> scrollY() < start - 5);
      Phone.press(VK_ESCAPE);
      assertEquals(4, MenuScreen.state);
      assertNull(App.textLines);
   }

   @Test
   @Order(7)
   void playShowsTheChaptersAndTheRightSoftKeyGoesBack() {
      choose(0);
      assertEquals(9, MenuScreen.state);
      assertEquals(1, App.gameScreen.chapter);
      Phone.press(VK_RIGHT);
      assertEquals(2, App.gameScreen.chapter);
      Phone.press(VK_RIGHT);
      // Right goes 1, 2, 1 and left from 1 gives 2, so there are two chapters.
      assertEquals(1, App.gameScreen.chapter);
      Phone.press(VK_LEFT);
      assertEquals(2, App.gameScreen.chapter);
      Phone.press(VK_ESCAPE);
      assertEquals(4, MenuScreen.state);
   }

   @Test
   @Order(8)
   void exitWritesTheSettingsAndStops() throws InterruptedException {
      // Test 3 left sound on, so this switches it off before exit; the saved record then holds 0
      // in byte 0 and 200 as an int from byte 1.
      choose(1);
      choose(5);
      assertTrue(Phone.stopped.await(10L, TimeUnit.SECONDS));
      byte[] saved = GameLoop.readRecords("AHORCADO")[0];
      assertEquals(0, saved[0]);
      assertEquals(200, GameLoop.readInt(saved, 1));
   }
}
