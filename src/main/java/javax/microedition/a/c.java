package javax.microedition.a;

import com.telbelia.j2em.EmulatorState;

/**
 * Base of every screen; the screen size comes from the emulator.
 */
public abstract class c {
   public static int i() {
      return EmulatorState.width;
   }

   public static int h() {
      return EmulatorState.height;
   }
}
