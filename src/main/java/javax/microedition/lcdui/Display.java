package javax.microedition.lcdui;

import javax.microedition.midlet.MIDlet;

import com.telbelia.j2em.EmulatorCanvas;

/**
 * The display: the emulator shows one screen at a time.
 */
public final class Display {
   // The emulator runs one application, so the display has nothing to keep of it.
   public static void getDisplay(MIDlet app) {
   }

   public static void setCurrent(Displayable screen) {
      EmulatorCanvas.getInstance().setCanvas(screen);
   }
}
