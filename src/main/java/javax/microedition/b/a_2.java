package javax.microedition.b;

import com.telbelia.j2em.EmulatorCanvas;

/**
 * An application run by the emulator: started once, destroyed once.
 */
public abstract class a_2 {
   protected abstract void c();

   protected abstract void d();

   public final void h() throws b {
      this.c();
   }

   public final void a(boolean unconditional) throws b {
      this.d();
   }

   // The application has ended: the emulator stops.
   public static void g() {
      EmulatorCanvas.getInstance().pause();
   }
}
