/*
 * Feeds synthetic AWT key events to the emulator's shared KeyMapper and reads GameLoop's keyState
 * bitmask between each press and its release. The test checks the default desktop bindings, numpad
 * keys that set two bits, a key with no binding and bindings added at run time.
 */
package com.telbelia.j2em;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.event.KeyEvent;

import javax.swing.JPanel;

import org.junit.jupiter.api.Test;

import app.App;
import unnamed.GameLoop;

class KeyMapperTest {
   private final JPanel source = new JPanel();
   /**
    * This is the singleton's mapper, so bindings added here stay in place for later tests in the
    * same JVM.
    */
   private final KeyMapper keys = EmulatorCanvas.getInstance().getKeyMapper();

   private int press(int keyCode) {
      this.keys.keyPressed(new KeyEvent(this.source, KeyEvent.KEY_PRESSED, 0L, 0, keyCode, KeyEvent.CHAR_UNDEFINED));
      // The state is read while the key is still down, and the release must bring it back to 0.
      int state = GameLoop.instance.keyState;
      this.keys.keyReleased(new KeyEvent(this.source, KeyEvent.KEY_RELEASED, 0L, 0, keyCode, KeyEvent.CHAR_UNDEFINED));
      assertEquals(0, GameLoop.instance.keyState);
      return state;
   }

   @Test
   void desktopKeysSetAndClearTheirBitsInGameLoopKeyState() {
      // Launching App first gives GameLoop an instance to receive the keys.
      GameLoop.launch(new App());
      assertEquals(1 << 0, this.press(KeyEvent.VK_UP));
      assertEquals(1 << 3, this.press(KeyEvent.VK_RIGHT));
      assertEquals(1 << 8, this.press(KeyEvent.VK_NUMPAD2));
      // Numpad 1 sets bits 0 and 2, and numpad 9 sets bits 1 and 3, while numpad 2 sets only its
      // own bit 8.
      assertEquals(1 << 0 | 1 << 2, this.press(KeyEvent.VK_NUMPAD1));
      assertEquals(1 << 1 | 1 << 3, this.press(KeyEvent.VK_NUMPAD9));
      assertEquals(1 << 12, this.press(KeyEvent.VK_SPACE));
      assertEquals(1 << 13, this.press(KeyEvent.VK_ENTER));
      assertEquals(1 << 14, this.press(KeyEvent.VK_ESCAPE));
      assertEquals(0, this.press(KeyEvent.VK_A));
      // The first argument names the desktop key, the second a Canvas key name: A now sends FIRE's
      // code, and the main keyboard's 8 sends keypad 8.
      this.keys.bindKey("A", "FIRE");
      this.keys.bindKey("8", "8");
      assertEquals(1 << 12, this.press(KeyEvent.VK_A));
      assertEquals(1 << 9, this.press(KeyEvent.VK_8));
   }
}
