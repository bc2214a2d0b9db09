package unnamed;

import static java.awt.event.KeyEvent.VK_ESCAPE;
import static java.awt.event.KeyEvent.VK_SPACE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.jupiter.api.io.TempDir;

import com.telbelia.j2em.EmulatorCanvas;

import app.App;

/**
 * Minimising the window hides the screen that the emulator shows, and restoring shows it again.
 */
class HideAndShowTest {
   @TempDir
   static File records;

   private static int timeLeft() {
      return Phone.<Integer>field(App.gameScreen, "timeLeft");
   }

   private static boolean playing() {
      Player player = Phone.field(App.class, "midiPlayer");
      return player != null && player.getState() == 400;
   }

   @Test
   void hiddenDuringAGuessMusicAndClockStopThenThePauseBarGoesOn() throws InterruptedException {
      Phone.start(records);
      Phone.waitUntil(() -> MenuScreen.state == 2);
      Phone.hold(VK_SPACE);
      Phone.waitUntil(() -> MenuScreen.state == 4);
      Phone.release(VK_SPACE);
      Phone.waitUntil(() -> !App.transitionActive);
      Phone.press(VK_SPACE);
      Phone.press(VK_SPACE);
      // The intro, the wheel and the category's message come first, each in less than the wait.
      Phone.waitUntil(() -> Game.scene() == App.gameScreen && Game.state() == 101);
      Phone.waitUntil(() -> Game.state() == 5);
      Phone.waitUntil(() -> Game.state() == 8 && "/play.mid".equals(App.currentMusic) && playing());

      // The window's listener reaches the shown screen through the target the renderer is handed.
      Canvas shown = Phone.field(Phone.field(EmulatorCanvas.getInstance(), "renderer"), "target");
      shown.callHideNotify();
      assertNull(App.currentMusic);
      assertFalse(playing());
      int held = timeLeft();
      Thread.sleep(500L);
      assertEquals(held, timeLeft());

      shown.callShowNotify();
      assertEquals("/play.mid", App.currentMusic);
      assertTrue(playing());
      assertTrue(Phone.<Boolean>field(App.gameScreen, "pauseMenu"));
      Thread.sleep(500L);
      assertEquals(held, timeLeft());
      Phone.press(VK_ESCAPE);
      Phone.waitUntil(() -> timeLeft() < held);
   }
}
