package javax.microedition.lcdui;

import com.telbelia.j2em.EmulatorState;

/**
 * Base of every screen; the screen size comes from the emulator.
 */
public abstract class Displayable {
   public static int getWidth() {
      return EmulatorState.width;
   }

   public static int getHeight() {
      return EmulatorState.height;
   }
}
