package javax.microedition.midlet;

import com.telbelia.j2em.EmulatorCanvas;

/**
 * An application run by the emulator: started once, destroyed once.
 */
public abstract class MIDlet {
   protected abstract void startApp();

   protected abstract void destroyApp();

   public final void callStartApp() throws MIDletStateChangeException {
      this.startApp();
   }

   public final void callDestroyApp(boolean unconditional) throws MIDletStateChangeException {
      this.destroyApp();
   }

   // The application has ended: the emulator stops.
   public static void notifyDestroyed() {
      EmulatorCanvas.getInstance().stop();
   }
}
