/*
 * Checks that sound and the high score are saved in the AHORCADO record store and loaded back when
 * the app starts, and how ints are packed into bytes.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.telbelia.j2em.EmulatorCanvas;

import app.App;

class SettingsTest {
   @TempDir
   File records;

   @Test
   void soundAndHighScoreAreWrittenAndReadBackAtTheNextStart() {
      EmulatorCanvas.getInstance().setPathPattern(new File(this.records, "%s.rms").getPath());
      // Each test gets a new directory, so there is no record yet.
      assertNull(GameLoop.readRecords("AHORCADO"));
      App.soundEnabled = false;
      GameScreen.score = 350;
      App.saveSettings();
      GameScreen.score = 120;
      App.saveSettings();
      byte[][] saved = GameLoop.readRecords("AHORCADO");
      assertEquals(1, saved.length);
      assertEquals(0, saved[0][0]);
      // The second save, with 120, kept one record holding 350.
      assertEquals(350, GameLoop.readInt(saved[0], 1));

      App.highScore = 200;
      Phone.start(this.records);
      // The 200 set above is replaced by the saved 350 when the app starts.
      assertFalse(App.soundEnabled);
      assertEquals(350, App.highScore);

      // A stopped app can be followed by another in the same emulator.
      EmulatorCanvas.getInstance().stopApp();
      App.soundEnabled = true;
      EmulatorCanvas.getInstance().loadApp("app.App");
      assertFalse(App.soundEnabled);
      // The splash moves on only while the UI thread ticks.
      Phone.waitUntil(() -> MenuScreen.state == 2);
   }

   @Test
   void intsAreWrittenAndReadAtTheirOffset() {
      byte[] data = new byte[6];
      GameLoop.writeInt(0x01020304, data, 0);
      GameLoop.writeInt(0x05060708, data, 2);
      // Big-endian: 0x01020304 gives 1, 2, 3, 4 from offset 0. The second write at offset 2
      // overwrites bytes 2 to 5 with 5, 6, 7, 8, so bytes 0 to 3 read back as 0x01020506.
      assertArrayEquals(new byte[]{1, 2, 5, 6, 7, 8}, data);
      assertEquals(0x01020506, GameLoop.readInt(data, 0));
   }
}
