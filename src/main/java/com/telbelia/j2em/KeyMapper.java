/*
 * Translates desktop key events into MIDP device key codes and forwards presses and releases to
 * the current Canvas. A map from AWT key codes to device codes is filled with defaults from
 * keyCodes and can be extended through bindKey. EmulatorCanvas.setCanvas sets the target; while it
 * is null, events are dropped.
 */
package com.telbelia.j2em;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.HashMap;

import javax.microedition.lcdui.Canvas;
import javax.swing.KeyStroke;

public final class KeyMapper implements KeyListener {
   Canvas target = null;
   // AWT codes: numpad 0-9, up, down, left, right, space, enter, escape, numpad * and -
   private static int[] keyCodes = new int[]{96, 97, 98, 99, 100, 101, 102, 103, 104, 105, 38, 40, 37, 39, 32, 10, 27, 106, 109};
   private final HashMap keyMap;

   public KeyMapper() {
      EmulatorState.active = false;
      this.keyMap = new HashMap();

      // Entry i of keyCodes maps to Canvas.deviceKeyCodes[i], so both must keep the same order and
      // hold at least 19 entries.
      for(int index = 0; index < 19; ++index) {
         this.mapKey(keyCodes[index], Canvas.deviceKeyCodes[index]);
      }

   }

   private int lookupKey(int keyCode) {
      Integer mapped;
      // An unmapped key gives 0, and that 0 is still forwarded to the canvas.
      return (mapped = (Integer)this.keyMap.get(Integer.valueOf(keyCode))) != null?mapped.intValue():0;
   }

   private void mapKey(int keyCode, int deviceKey) {
      this.keyMap.put(Integer.valueOf(keyCode), Integer.valueOf(deviceKey));
   }

   public final void bindKey(String keyStroke, String deviceKey) {
      // KeyStroke.getKeyStroke parses names such as "UP"; binding a key again replaces its earlier
      // mapping.
      this.mapKey(KeyStroke.getKeyStroke(keyStroke).getKeyCode(), Canvas.getKeyCode(deviceKey));
   }

   @Override
   public final void keyTyped(KeyEvent event) {
   }

   @Override
   public final void keyPressed(KeyEvent event) {
      if(this.target != null) {
         int deviceKey = this.lookupKey(event.getKeyCode());
         this.target.callKeyPressed(deviceKey);
      }

   }

   @Override
   public final void keyReleased(KeyEvent event) {
      if(this.target != null) {
         int deviceKey = this.lookupKey(event.getKeyCode());
         this.target.callKeyReleased(deviceKey);
      }

   }
}
