/*
 * Starts app.App once for the whole class with a temporary records directory. The ordered tests
 * then walk the game as a player would. Each test begins where the one before it left the game, so
 * the Order annotations are required. The helpers read the game's fields through Phone.field and
 * move time forward with Game.tick.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import app.App;

/**
 * The game's jobs, one after another in one run of the program, as a player reaches them.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GameScreenTest {
   /**
    * Indexed by the game's category byte, as in lists[category], so this order must match the
    * game's numbering.
    */
   private static final String[] lists = {"/musica", "/literatura", "/geo-hist", "/deportes", "/cuerpo-humano", "/cine", "/arte"};

   /**
    * A single static directory serves every test, so the record saved in one test is still there
    * in later ones.
    */
   @TempDir
   static File records;

   @BeforeAll
   static void start() {
      Game.start(records);
      // FIRE is held down across the ticks until the menu reaches state 4, and only then released.
      GameLoop.instance.keyPressed(Game.FIRE);
      Game.tickUntil(() -> MenuScreen.state == 4);
      GameLoop.instance.keyReleased(Game.FIRE);
   }

   private static String shown() {
      String[] lines = App.textLines;
      // Null when no text is shown, so comparing it with expected text fails an assertion instead
      // of throwing.
      return lines == null?null:String.join(" ", lines);
   }

   private static String message(int line) {
      return Phone.<String[]>field(App.gameScreen, "messages")[line];
   }

   private static char[] missed() {
      char[] letters = Phone.field(GameScreen.class, "missedLetters");
      // The first char holds the count: a field starting 2, X, Q gives "XQ".
      return Arrays.copyOfRange(letters, 1, 1 + letters[0]);
   }

   private static int misses() {
      return Phone.<Byte>field(GameScreen.class, "misses");
   }

   // A letter of the alphabet that the word does not hold and that was not guessed yet.
   private static char wrongLetter() {
      String word = new String(Game.word(), 1, Game.word()[0]);
      // Ñ is tried after Z, so a word holding every plain letter can still yield a wrong one.
      for(char letter : "ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00d1".toCharArray()) {
         if(word.indexOf(letter) < 0 && new String(missed()).indexOf(letter) < 0) {
            return letter;
         }
      }

      throw new AssertionError(word);
   }

   private static void backToTheMenu() {
      // Waiting for the transition to finish as well leaves the next test starting from a still
      // menu.
      Game.tickUntil(() -> Game.scene() == App.menuScreen && !App.transitionActive);
      assertEquals(4, MenuScreen.state);
   }

   @Test
   @Order(1)
   void aGameStartsBehindTheCurtainWithTheIntroThenTheStageMessage() {
      Game.press(Game.FIRE);
      assertEquals(9, MenuScreen.state);
      Game.press(Game.FIRE);
      assertTrue(App.transitionActive);
      Game.tickUntil(() -> Game.scene() == App.gameScreen);
      assertEquals(2, App.transitionType);
      // State 101 shows text, here the intro loaded from /jmi0.
      Game.tickUntil(() -> Game.state() == 101);
      assertEquals(String.join(" ", App.loadTextLines("/jmi0", null, 0)), shown());
      Game.tickUntil(() -> Game.state() == 2);
      Game.tick();
      assertEquals(message(0), shown());
      int[] scroll = new int[2];
      scroll[0] = Phone.field(App.gameScreen, "scrollX");
      Game.tick();
      scroll[1] = Phone.field(App.gameScreen, "scrollX");
      // The stage message scrolls left, so scrollX drops from one tick to the next.
      assertTrue(scroll[1] < scroll[0]);
   }

   @Test
   @Order(2)
   void theWheelStopsOnACategoryThenItsWordShowsWithOneLetterAndTwoMinutes() throws IOException {
      Game.tickUntil(() -> Game.state() == 5);
      // Waiting for state 5 to begin and then end ensures the wheel has settled on a category.
      Game.tickUntil(() -> Game.state() != 5);
      int category = Phone.<Byte>field(GameScreen.class, "category");
      Game.tick();
      // Category texts start at index 7 of App.texts.
      assertEquals(App.texts[7 + category], shown());
      Game.tickUntil(() -> Game.state() == 8);

      String[] words = Game.words(lists[category]);
      String word = new String(Game.word(), 1, Game.word()[0]);
      // Stage 1 draws from the first tenth of its list; with 200 words, the first 20.
      assertTrue(Arrays.asList(words).subList(0, words.length / 10).contains(word), word);
      int shown = 0;
      char hint = 0;
      for(int index = 0; index < word.length(); ++index) {
         if(Game.revealed(index) && word.charAt(index) != ' ') {
            assertTrue(hint == 0 || hint == word.charAt(index));
            hint = word.charAt(index);
            ++shown;
         }
      }

      // Every revealed letter other than a space is one hint letter, shown at each place it
      // occurs: BANANA with hint A shows 3.
      assertEquals(word.length() - word.replace(String.valueOf(hint), "").length(), shown);
      // Divided by 16 it reads 119, just under two minutes of 120, since ticks have passed; test 7
      // sees this clock run out after 1919 ticks.
      assertEquals(119, Phone.<Integer>field(App.gameScreen, "timeLeft") / 16);
   }

   @Test
   @Order(3)
   void keysCycleThroughTheirLettersAndFireCommitsARightOrWrongLetterOnce() {
      char[] cycle = new char[5];
      for(int count = 0; count < 5; ++count) {
         Game.press(54);
         cycle[count] = Phone.field(App.gameScreen, "selectedLetter");
      }

      // Key 6, code 54, cycles M, N, O, Ñ and then back to M.
      assertArrayEquals(new char[]{'M', 'N', 'O', '\u00d1', 'M'}, cycle);
      // Switching keys restarts at the new key's first letter, so key 2 gives A.
      Game.press(50);
      assertEquals('A', Phone.<Character>field(App.gameScreen, "selectedLetter"));

      int score = GameScreen.score;
      char wrong = wrongLetter();
      Game.guess(wrong);
      assertArrayEquals(new char[]{wrong}, missed());
      assertEquals(1, misses());
      // One miss leaves 9 bits set in the lives mask.
      assertEquals(9, Integer.bitCount(Phone.<Short>field(App.gameScreen, "livesMask")));
      // A wrong letter leaves the score unchanged.
      assertEquals(score, GameScreen.score);

      // Committing the same wrong letter again changes nothing: the state stays 8 with one miss,
      // so there is no tickUntil to wait for.
      Game.pick(wrong);
      Game.press(Game.FIRE);
      assertEquals(8, Game.state());
      assertEquals(1, misses());

      char[] word = Game.word();
      int hidden = 0;
      // Skips revealed letters and spaces to the first hidden position.
      while(Game.revealed(hidden) || word[hidden + 1] == ' ') {
         ++hidden;
      }

      Game.guess(word[hidden + 1]);
      assertTrue(Game.revealed(hidden));
      // The letter may have been the last one hidden, which adds the word's 100.
      assertEquals(score + 10 + (Game.state() == 9?100:0), GameScreen.score);
      assertEquals(1, misses());
   }

   @Test
   @Order(4)
   void aWordHoldingEnyeIsReadAsWrittenAndAGuessedEnyeShows() throws IOException {
      // The first list and stage whose block of words holds an Ñ.
      int list;
      int stage = 0;
      search:
      for(list = 0; list < lists.length; ++list) {
         String[] words = Game.words(lists[list]);
         for(stage = 1; stage <= 10; ++stage) {
            // The block for stage s runs from (s - 1) * n / 10 to s * n / 10; with 50 words, stage
            // 3 covers indexes 10 to 14.
            if(String.join("", Arrays.copyOfRange(words, (stage - 1) * words.length / 10, stage * words.length / 10)).indexOf('\u00d1') >= 0) {
               break search;
            }
         }
      }

      Phone.set(GameScreen.class, "category", (byte)list);
      Phone.set(GameScreen.class, "stage", (byte)stage);
      // Setting state 7 and ticking draws a new word; this repeats up to 100 times until one holds
      // Ñ.
      for(int tries = 0; new String(Game.word(), 1, Game.word()[0]).indexOf('\u00d1') < 0; ++tries) {
         assertTrue(tries < 100);
         Phone.set(GameScreen.class, "state", (byte)7);
         Game.tick();
      }

      Game.guess('\u00d1');
      for(int index = 0; index < Game.word()[0]; ++index) {
         assertTrue(Game.word()[index + 1] != '\u00d1' || Game.revealed(index));
      }

      // One more tick paints the revealed Ñ.
      Game.tick();
   }

   @Test
   @Order(5)
   void theRightSoftKeyOpensThePauseBarThatGoesOnOrLeavesTheGame() {
      Game.press(Game.RIGHT_SOFT);
      assertTrue(Phone.<Boolean>field(App.gameScreen, "pauseMenu"));
      Game.tick();
      Game.press(Game.RIGHT_SOFT);
      assertFalse(Phone.<Boolean>field(App.gameScreen, "pauseMenu"));
      assertFalse(App.transitionActive);
      // Reopening the bar and pressing the left soft key leaves the game through a transition.
      Game.press(Game.RIGHT_SOFT);
      Game.press(Game.LEFT_SOFT);
      assertTrue(App.transitionActive);
      backToTheMenu();
   }

   @Test
   @Order(6)
   void theTenthWrongLetterLosesAndANewRecordIsSaved() {
      Game.newGame();
      // Two solved words lift the score past 200 before the game is lost.
      Game.solve();
      Game.tickUntil(() -> Game.state() == 8);
      Game.solve();
      Game.tickUntil(() -> Game.state() == 8);
      int score = GameScreen.score;
      assertTrue(score > 200, "score " + score);
      for(int count = 1; count <= 10; ++count) {
         Game.guess(wrongLetter());
         assertEquals(count, misses());
      }

      // The tenth miss ends the game in state 10.
      assertEquals(10, Game.state());
      Game.tickUntil(() -> Game.state() == 101);
      // The losing text is one of messages 11 to 15.
      assertTrue(Arrays.asList(message(11), message(12), message(13), message(14), message(15)).contains(shown()));
      backToTheMenu();
      assertEquals(score, App.highScore);
      // The AHORCADO store's first record holds the score read from offset 1.
      assertEquals(score, GameLoop.readInt(GameLoop.readRecords("AHORCADO")[0], 1));
   }

   @Test
   @Order(7)
   void theTimerRunningOutLoses() {
      Game.newGame();
      int start = Game.ticks;
      Game.tickUntil(() -> Game.state() != 8);
      assertEquals(10, Game.state());
      // The clock runs out 1919 ticks after the word shows.
      assertEquals(1919, Game.ticks - start);
      backToTheMenu();
   }

   @Test
   @Order(8)
   void tenWordsWinAndTheWonViewLetsSpritesFallUntilAKeyShowsAbout() {
      Game.newGame();
      for(int stage = 1; stage <= 10; ++stage) {
         int score = GameScreen.score;
         Game.tickUntil(() -> Game.state() == 8);
         Game.solve();
         // Each solved word adds at least its 100 plus 10 for the last letter.
         assertTrue(GameScreen.score >= score + 100 + 10);
      }

      // Ten solved words leave the game in state 14.
      assertEquals(14, Game.state());
      Game.tickUntil(() -> Game.state() == 101);
      assertEquals(message(17), shown());
      Game.tickUntil(() -> Game.scene() == App.menuScreen);
      // The menu opens in state 7, the won view.
      assertEquals(7, MenuScreen.state);
      assertEquals(GameScreen.score, App.highScore);

      // Only slot 0 of the sprite pool is watched.
      Sprite sprite = App.gameScreen.sprites.slots[0];
      Game.tickUntil(() -> sprite.kind == 2);
      assertEquals(1, sprite.extra);
      int x = sprite.x;
      int[] y = {sprite.y};
      Game.tick();
      assertEquals(x, sprite.x);
      assertTrue(sprite.y > y[0]);
      // It falls until it is freed 20 pixels below the panel, and its slot may be taken anew.
      Game.tickUntil(() -> {
         boolean fell = sprite.kind == 2 && sprite.y > y[0];
         y[0] = fell?sprite.y:y[0];
         return !fell;
      });
      // y carries 8 fraction bits, so shifting by 8 gives pixels to compare with panelHeight.
      assertTrue(y[0] >> 8 > Phone.<Integer>field(MenuScreen.class, "panelHeight") + 20);

      // Key 0 leaves the won view for menu state 5.
      Game.press(48);
      assertEquals(5, MenuScreen.state);
   }
}
