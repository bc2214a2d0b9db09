package javax.microedition.a;

import com.telbelia.j2em.EmulatorCanvas;

/**
 * A screen that paints itself and takes keys; the emulator calls the b, c, d and g forms, which
 * hand on to the a, b and f forms that a game overrides.
 */
public abstract class a_2 extends c {
   // Device key codes in KeyMapper's order: keypad 0-9, up, down, left, right, fire (space),
   // left soft key (enter), right soft key (escape), star, pound.
   public static int[] a = new int[]{48, 49, 50, 51, 52, 53, 54, 55, 56, 57, -1, -2, -3, -4, -5, -6, -7, 42, 35};
   // The names that KeyMapper.bindKey takes, in the same order.
   private static final String[] names = new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "UP", "DOWN", "LEFT", "RIGHT", "FIRE", "SOFT1", "SOFT2", "*", "#"};

   public static int a(String name) {
      for(int index = 0; index < names.length; ++index) {
         if(names[index].equalsIgnoreCase(name)) {
            return a[index];
         }
      }

      throw new IllegalArgumentException("No such key: " + name);
   }

   // The emulator's back buffer is already double-buffered.
   public static boolean c() {
      return true;
   }

   public static void d() {
      EmulatorCanvas.getInstance().requestRepaint();
   }

   public static void e() {
      EmulatorCanvas.getInstance().waitForUiThread();
   }

   protected abstract void a(e g);

   protected void a(int key) {
   }

   protected void b(int key) {
   }

   protected void a() {
   }

   protected void f() {
   }

   public final void b(e g) {
      this.a(g);
   }

   public final void c(int key) {
      this.a(key);
   }

   public final void d(int key) {
      this.b(key);
   }

   public final void g() {
      this.f();
   }

   public final void b() {
      this.a();
   }
}
