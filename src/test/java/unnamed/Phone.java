/*
 * Drives the emulator's single canvas from the tests: start points record stores at a temporary
 * directory, registers a listener and loads app.App. The key helpers feed made-up key events
 * straight to the emulator's key mapper, and waitUntil polls for a condition. field, set and pixel
 * read or change the app's state and read the back image.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.swing.JPanel;

import com.telbelia.j2em.DisplayListener;
import com.telbelia.j2em.EmulatorCanvas;

/**
 * Runs app.App in the emulator as the start does, without the window, and presses its keys.
 */
final class Phone {
   /**
    * Counted down when the app stops; with a count of one, it stays open for the rest of the run
    * once any app has stopped.
    */
   static final CountDownLatch stopped = new CountDownLatch(1);
   private static final JPanel source = new JPanel();

   static void start(File records) {
      EmulatorCanvas canvas = EmulatorCanvas.getInstance();
      canvas.setPathPattern(new File(records, "%s.rms").getPath());
      canvas.setListener(new DisplayListener() {
         public void onFrame() {
         }

         public void onStop() {
            stopped.countDown();
         }
      });
      canvas.loadApp("app.App");
   }

   static void hold(int keyCode) {
      EmulatorCanvas.getInstance().getKeyMapper().keyPressed(event(KeyEvent.KEY_PRESSED, keyCode));
   }

   static void release(int keyCode) {
      EmulatorCanvas.getInstance().getKeyMapper().keyReleased(event(KeyEvent.KEY_RELEASED, keyCode));
   }

   static void press(int keyCode) {
      // The release follows the hold with no pause between them.
      hold(keyCode);
      release(keyCode);
   }

   private static KeyEvent event(int id, int keyCode) {
      return new KeyEvent(source, id, 0L, 0, keyCode, KeyEvent.CHAR_UNDEFINED);
   }

   static void waitUntil(BooleanSupplier condition) {
      // Polls every 10 ms for up to 15 s, then fails with "timed out"; an interrupt also fails the
      // test.
      long deadline = System.currentTimeMillis() + 15000L;
      while(!condition.getAsBoolean()) {
         assertTrue(System.currentTimeMillis() < deadline, "timed out");
         try {
            Thread.sleep(10L);
         } catch (InterruptedException e) {
            throw new AssertionError(e);
         }
      }
   }

   // A private field of owner, or a static one where owner is a class.
   @SuppressWarnings("unchecked")
   static <T> T field(Object owner, String name) {
      try {
         // getDeclaredField looks only at the exact class, not its superclasses, so a field
         // declared in a parent class is not found.
         Field field = (owner instanceof Class?(Class<?>)owner:owner.getClass()).getDeclaredField(name);
         field.setAccessible(true);
         return (T)field.get(owner instanceof Class?null:owner);
      } catch (ReflectiveOperationException e) {
         throw new AssertionError(e);
      }
   }

   static void set(Class<?> owner, String name, Object value) {
      try {
         Field field = owner.getDeclaredField(name);
         field.setAccessible(true);
         field.set(null, value);
      } catch (ReflectiveOperationException e) {
         throw new AssertionError(e);
      }
   }

   static int pixel(int x, int y) {
      // The mask drops alpha, so results compare with plain 0xRRGGBB values.
      return EmulatorCanvas.getInstance().getBackImage().getRGB(x, y) & 0xFFFFFF;
   }
}
