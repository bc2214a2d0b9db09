package javax.microedition.a;

import com.telbelia.j2em.EmulatorCanvas;

/**
 * The display: the emulator shows one screen at a time.
 */
public final class b {
   // The emulator runs one application, so the display has nothing to keep of it.
   public static void a(javax.microedition.b.a_2 app) {
   }

   public static void a(c screen) {
      EmulatorCanvas.getInstance().setCanvas(screen);
   }
}
