package javax.microedition.lcdui;

import com.telbelia.j2em.EmulatorCanvas;

/**
 * A screen that paints itself and takes keys; the emulator calls the call forms, which hand on
 * to the paint, key and notify forms that a game overrides.
 */
public abstract class Canvas extends Displayable {
   // Device key codes in KeyMapper's order: keypad 0-9, up, down, left, right, fire (space),
   // left soft key (enter), right soft key (escape), star, pound.
   public static int[] deviceKeyCodes = new int[]{48, 49, 50, 51, 52, 53, 54, 55, 56, 57, -1, -2, -3, -4, -5, -6, -7, 42, 35};
   // The names that KeyMapper.bindKey takes, in the same order.
   private static final String[] names = new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "UP", "DOWN", "LEFT", "RIGHT", "FIRE", "SOFT1", "SOFT2", "*", "#"};

   public static int getKeyCode(String name) {
      for(int index = 0; index < names.length; ++index) {
         if(names[index].equalsIgnoreCase(name)) {
            return deviceKeyCodes[index];
         }
      }

      throw new IllegalArgumentException("No such key: " + name);
   }

   // The emulator's back buffer is already double-buffered.
   public static boolean isDoubleBuffered() {
      return true;
   }

   public static void repaint() {
      EmulatorCanvas.getInstance().requestRepaint();
   }

   public static void serviceRepaints() {
      EmulatorCanvas.getInstance().waitForUiThread();
   }

   protected abstract void paint(Graphics g);

   protected void keyPressed(int key) {
   }

   protected void keyReleased(int key) {
   }

   protected void hideNotify() {
   }

   protected void showNotify() {
   }

   public final void callPaint(Graphics g) {
      this.paint(g);
   }

   public final void callKeyPressed(int key) {
      this.keyPressed(key);
   }

   public final void callKeyReleased(int key) {
      this.keyReleased(key);
   }

   public final void callShowNotify() {
      this.showNotify();
   }

   public final void callHideNotify() {
      this.hideNotify();
   }
}
