package unnamed;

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
      assertNull(GameLoop.readRecords("AHORCADO"));
      App.soundEnabled = false;
      GameScreen.score = 350;
      App.saveSettings();
      GameScreen.score = 120;
      App.saveSettings();
      byte[][] saved = GameLoop.readRecords("AHORCADO");
      assertEquals(1, saved.length);
      assertEquals(0, saved[0][0]);
      assertEquals(350, GameLoop.readInt(saved[0], 1));

      App.highScore = 200;
      Phone.start(this.records);
      assertFalse(App.soundEnabled);
      assertEquals(350, App.highScore);
   }
}
