package unnamed;

import app.App;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The core gameplay and transition screen. Runs the entire prompt/guess loop
 * (states 0 = transition background, 1 = gameplay), word presentation and guess
 * input, and the countdown / scrolling-message animations.
 */
public final class GameScreen extends Scene {

	// === Lifecycle and screen metrics ===
	private boolean suspended; // Set when focus is lost; update() does nothing until the pause menu is closed.
	private GlyphFont font; // The game's glyph font.
	private byte mode; // The current mode (0 = message panel, 1 = gameplay).
	private static byte state; // Master state machine value for gameplay flow.
	private static short timer = 0; // Generic timer/counter.
	private static byte pendingState; // Stored state to return to after a message is finished.
	private boolean wordShown; // Whether the current word, missed letters and time are drawn.
	private boolean pauseMenu; // Whether the pause menu is shown.
	private static short[] sineTable; // Sine-table lookup used for drawing the category wheel.
	private static int glyphWidth; // Character width in pixels for rendering guessed words.

	// === Per-stage letter groups and letter-guessing tracking ===
	// Groups of letters arranged by numeric key (2-9)
	private char[][] keyLetters = {
		null, null,
        {'A', 'B', 'C'},
        {'D', 'E', 'F'},
        {'G', 'H', 'I'},
        {'J', 'K', 'L'},
        {'M', 'N', 'O', '\u00d1'},
        {'P', 'Q', 'R', 'S'},
        {'T', 'U', 'V'},
        {'W', 'X', 'Y', 'Z'}};

	private boolean letterSelected; // Whether a letter has been selected with the number keys.
	private char selectedLetter; // The character associated with the most recently pressed key.
	private int selectedKey; // The number key of the current letter group.
	private int letterIndex; // The currently selected sub-letter within the group.

	// === Current stage / round data ===
	private static byte category; // The category chosen by the wheel.
	private static byte stage; // The current stage.
	private static byte misses; // Count of wrong guesses shown so far.
	private static final char[] word = new char[17]; // Buffer for the current word's letters (count prefix layout).
	private static long revealedMask; // Bitfield of revealed positions of the current word.
	private static long fullMask; // Complete mask for the current word.
	private static final char[] missedLetters = new char[11]; // History of wrongly guessed letters (count prefix layout).
	private static int usedLetters; // Flat bit array to guard against guessing the same letter twice.
	public static short score; // Current player score.
	private int timeLeft; // Current round timer, shown as timeLeft / 16.

	// === Sprites and animations ===
	private SpriteSheet spriteSheet; // Spritesheet shared by the stage animations and UI.
	private Animation anim; // Animations for the choice panel and life sprites.
	private byte wheelBase; // Sprite index of the first category wheel icon.
	private byte backdropFrame; // Sprite index of the backdrop art.
	private byte gameplayFrame; // Sprite index of the gameplay background.
	private byte messageFrame; // Sprite index of the message panel background.
	private byte bannerFrame; // Sprite index of the overlay/banner art.
	private byte frameTop; // Sprite index of the overlay frame.
	private byte markFrame; // Sprite index of the letter-select indicator frame.
	private byte barFrame; // Sprite index of the top bar.
	private byte digitBase; // Sprite index of the first of the score digit sprites.
	private byte letterMarker; // Sprite index of the marker frame displayed over a used letter.
	public byte chapter = 1; // The currently active stage/chapter ID.
	public SpriteSheet chapterSheet; // Spritesheet for the current chapter/stage art.
	public Animation chapterAnim; // Animation for the current chapter/stage panel.
	private SpriteSheet jmiSheet; // Spritesheet for the JMI animation.
	private Animation jmiAnim; // Animation for the JMI panel.
	private String[] messages; // Message strings read from /jmi.
	public SpriteManager sprites; // Sprite-slot manager for the animated panels.
	private byte choice; // Choice animation set currently shown in slots 0-4.
	private static byte[][] choiceParts = {
		{1}, {2},
		{10, 11}, {10, 12}, {10, 13}
	};
	private byte lifeBase; // Sprite index of the first of the 10 life sprites.

	// === Session state ===
	private byte lifeLast; // Sprite index shown once all lives are lost.
	private short livesMask; // Bitmask of life sprites still shown.

	// === Wheel and word loading ===
	private static byte[] lifeOrder = {6, 7, 2, 3, 9, 8, 1, 0, 4, 5}; // Order in which life sprites are removed.
	private String playingClip = null; // Track to resume when focus returns.
	private int wheelPosition; // Current wheel position (8.8 fixed point).
	private int lastTickPosition; // Wheel position at the last tick sound.
	private int wheelSpeed; // Wheel spin speed, decaying every frame.
	private Object tickSound = null; // Player for the wheel tick sound.
	private static final String[] categoryPaths = {
		"/musica", "/literatura", "/geo-hist", "/deportes",
		"/cuerpo-humano", "/cine", "/arte"
	};
	private static final byte[][] wordLengths = new byte[7][]; // Word length tables per category, loaded on demand.
	private static final byte[] hintLetters = new byte[17]; // Candidate hint letters.

	// === Cue animations ===
	public static byte[][] cueParts = {
		{10,20}, {10,20,50}, {10,20,51,70}, {10,20,60},
		{10,20,54,73}, {10,20,72}, {10,20,52}, {12,20,53,71},
		{12,20,56}, {10,22,57,74}, {11,21,55}
	};
	private byte idleCue; // Cue played when the chapter panel goes idle.
	private byte pendingCue; // Cue currently playing on the chapter panel.
	private byte hintCue; // Cue for the message panel.
	private byte lastCue; // Last cue shown on the message panel, to avoid restarting it.
	private static byte[][] messageCueParts = {
		{10,11,12}, {10,11,20}, {10,11}, {10,25}, {10,11,30}
	};
    private int scrollX; // Current horizontal scroll offset (8.8 fixed point).
	private int scrollSpeed; // Horizontal scroll step per frame.

	/**
	 * Shows a choice animation set in slots 0-4, placed according to the mode.
	 * @param newChoice New choice index.
	 */
	private void selectChoice(byte newChoice) {
		choice = newChoice;
		if (mode == 1) {
			showParts(0, anim, choiceParts[newChoice], -20, -69);
		} else {
			showParts(0, anim, choiceParts[newChoice], 96, -69);
		}
	}

	/**
	 * Fills five SpriteManager slots from a list of parts; slots beyond the list are released.
	 * @param slotBase First slot index.
	 * @param animation Animation holding the parts.
	 * @param parts Array of part IDs to show.
	 * @param x X offset of the strip.
	 * @param y Y offset of the strip.
	 */
	public final void showParts(int slotBase, Animation animation, byte[] parts, int x, int y) {
		for (int i = 0; i < 5; i++) {
			if (i < parts.length) {
				sprites.createSprite(animation, slotBase + i, parts[i], x, y, 0, 0, 1);
			} else {
				sprites.releaseSlot(slotBase + i);
			}
		}
	}

	/**
	 * Clears a sprite range previously spawned by showParts().
	 * @param slotBase First slot index to clear.
	 */
	private void clearParts(int slotBase) {
		for (int i = 0; i < 5; i++) {
			sprites.releaseSlot(slotBase + i);
		}
	}

	/**
	 * Called when the app loses or gains focus (for example, when an incoming 
	 * phone call interrupts the session). Stops/resumes music and opens the
	 * pause menu when focus is lost.
	 */
	public final void onFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			if (playingClip != null) {
				App.playMusic(playingClip, -1); // Resume the track that was playing when focus was lost.
				playingClip = null;
			}
		} else {
			this.playingClip = App.currentMusic;
			App.stopMusic();
			this.suspended = true;
			this.pauseMenu = true;
		}

		GameLoop.instance.frozen = !hasFocus;
	}

	/**
	 * Resets the game for a new run and installs the font as the text renderer.
	 */
	public final boolean reset() {
		this.suspended = false;
		stage = 1;
		score = 0;
		this.mode = -1;
		this.hintCue = 0;
		state = 0;
		this.pauseMenu = false;

		// The glyph width is taken from the font's entry for 'W'.
		short charIndex;
		glyphWidth = (charIndex = font.charIndex['W']) != -1 ? font.data[charIndex + 2] : 0;
		if (App.transitionType == 3)
			App.startTransition((byte)2, null, 16);

		App.textRenderer = font;
		return true;
	}

	/**
	 * Initializes the game screen and its assets when it is set as 
	 * the active scene.
	 */
	public final void activate() {
		System.gc();

		try {
			// Load the game's glyph font (used in word, timer and message texts).
			this.font = new GlyphFont("/fnt.f");

			// Read the /st table: 450 big-endian sine values * 2^8 (cosine is read 90 entries further on).
			sineTable = new short[450];
			InputStream in = this.getClass().getResourceAsStream("/st");

			for(int n = 0; n < 450; ++n)
				sineTable[n] = (short)(((in.read()&0xFF)<<8) | (in.read()&0xFF));

			in.close();
			this.spriteSheet = (new SpriteSheet()).load("/juego.s");

			this.anim = (new Animation()).load("/juego.a", this.spriteSheet);
			this.wheelBase = (byte)this.spriteSheet.findFrame(42);
			this.backdropFrame = (byte)this.spriteSheet.findFrame(10);
			this.gameplayFrame = (byte)this.spriteSheet.findFrame(11);
			this.messageFrame = (byte)this.spriteSheet.findFrame(12);
			this.markFrame = (byte)this.spriteSheet.findFrame(17);
			this.barFrame = (byte)this.spriteSheet.findFrame(18);
			this.bannerFrame = (byte)this.spriteSheet.findFrame(14);
			this.frameTop = (byte)this.spriteSheet.findFrame(16);
			this.letterMarker = (byte)this.spriteSheet.findFrame(30);
			this.digitBase = (byte)this.spriteSheet.findFrame(61);
			this.lifeBase = (byte)this.spriteSheet.findFrame(101);
			this.lifeLast = (byte)this.spriteSheet.findFrame(15);
			this.chapterSheet = (new SpriteSheet()).load("/ch" + this.chapter + ".s");

			this.chapterAnim = (new Animation()).load("/ch1.a", this.chapterSheet);
			this.jmiSheet = (new SpriteSheet()).load("/jmi.s");

			this.jmiAnim = (new Animation()).load("/jmi.a", this.jmiSheet);
			this.messages = App.loadTextLines("/jmi", null, 0);
			if (App.soundEnabled) {
				this.tickSound = GameLoop.instance.loadSound("/note.mid", "audio/midi");
			}
			this.sprites = new SpriteManager(16);
		} catch (Exception ex) { // Failed to load all necessary resources for the game
		}

		super.activate();
	}

	/**
	 * Deallocates all sprite frames, animations, 
	 * music and text buffers when a new scene is active.
	 */
	public final void deactivate() {
		this.font.release();
		this.font = null;

		sineTable = null;
		App.clearTextLines();
		this.spriteSheet.releaseFrames();
		this.spriteSheet = null;
		this.anim.release();
		this.anim = null;

		if (MenuScreen.state != 7) {
			this.chapterSheet.releaseFrames();
			this.chapterSheet = null;
			this.chapterAnim.release();
			this.chapterAnim = null;
			this.sprites.dispose();
			this.sprites = null;
		}

		this.jmiSheet.releaseFrames();
		this.jmiSheet = null;
		this.jmiAnim.release();
		this.jmiAnim = null;

		for(int n = 0; n < this.messages.length; ++n)
			this.messages[n] = null;

		this.messages = null;

		for(int n = wordLengths.length - 1; n >= 0; --n) {
			wordLengths[n] = null;
		}

		if (App.soundEnabled) {
			GameLoop.closeSound(this.tickSound);
			tickSound = null;
		}

		System.gc();
		super.deactivate();
	}

	/**
	 * Handle key events: toggle pause, leave the game from the pause menu,
	 * or select/commit a guessed letter.
	 * @param keyCode Numeric code of the key pressed.
	 */
	public final void onKey(int keyCode) {
		if (App.transitionActive) {
			return;
		}
		short keyState = GameLoop.instance.keyState;
		if (this.pauseMenu) {
			// Pause menu: 0x4000 resumes, 0x2000 leaves the game
			if ((keyState & 0x4000) != 0) {
				this.suspended = false;
				this.pauseMenu = false;

			} else if ((keyState & 0x2000) != 0) {
				App.startTransition((byte)1, App.menuScreen, 16);
				this.suspended = false;
				this.pauseMenu = false;
			}

			GameLoop.instance.keyState = 0;

		} else {
			// 0x4000 opens the pause menu
			if ((keyState & 0x4000) != 0) {
				this.pauseMenu = true;
				GameLoop.instance.keyState = 0;

				// Letters are only taken while waiting for a guess
			} else if (state != 8) {
				return;

				// Commit the selected letter
			} else if ((keyState & 0x3000) != 0) {
				if (this.letterSelected && !isUsedLetter(this.selectedLetter)) {
					this.playCue((byte)10);
					state = 12;
					this.letterSelected = false;
				}

				return;

			} else if (keyCode >= 50 && keyCode <= 57) {
				int numKey = keyCode - 48;

				// If the key is the same as the group that is currently being selected, then the next letter on that key will be applied.
				if (this.letterSelected && numKey == this.selectedKey) {
					// If the index exceeds the character limit of the key, it will restart from zero.
					if (++this.letterIndex >= this.keyLetters[this.selectedKey].length) {
						this.letterIndex = 0;
					}
				} else {
					this.selectedKey = numKey;
					this.letterIndex = 0;
				}

				this.selectedLetter = this.keyLetters[this.selectedKey][this.letterIndex];
				this.letterSelected = true;
				this.playCue((byte)4);
			}
		}
	}

	/**
	 * Step the countdown and trigger the time-related cues on the chapter panel.
	 */
	private void tickCountdown() {
		// Handle timer countdown
		if (this.timeLeft > 0) {
			--this.timeLeft;
		}

		// With 20 seconds left, the idle cue becomes cue 2.
		if (this.timeLeft == 320) {
			this.idleCue = 2;
			// Switch right away if the panel is showing cue 5.
			if (this.pendingCue == 5) {
				this.playCue((byte)2);
			}
		}

		// Time is up: play cue 3 and lose the round.
		if (this.timeLeft == 0) {
			timer = 48;
			this.playCue((byte)3);
			state = 10;
		}
	}

	/**
	 * Returns bit position [0, 26] for usedLetters depending on the Ñ.
	 * If the character is an Ñ, return 26 (0x1A), otherwise return the index in A[0, 25].
	 * @param ch Character associated with the letter.
	 * @return Bit position for usedLetters.
	 */
	private static final int bitIndex(char ch) {
		switch(ch) {
			case '\u00d1':
				return 26;
			default:
				return ch - 65;
		}
	}

	private static boolean isUsedLetter(char ch) {
		if ((usedLetters & 1 << bitIndex(ch)) != 0) return true;
		return false;
	}

	/**
	 * Marks a letter as used in usedLetters and, for a wrong guess,
	 * appends it to missedLetters while fewer than 9 misses are shown.
	 * @param ch The letter to mark.
	 * @param missed Whether the letter is not in the word.
	 */
	private static void markLetter(char ch, boolean missed) {
		usedLetters |= (1 << bitIndex(ch));
		if (missed && misses < 9) {
			missedLetters[++missedLetters[0]] = ch;
		}
	}

	/**
	 * Reveals one letter of the new word, preferring a vowel.
	 */
	private void pickHintLetter() {
		int count = 0;
		long vowels = 0x104111L; // Bits of A, E, I, O and U

		for (int i = 1; i <= word[0]; i++) {
			if ((vowels & (1 << bitIndex(word[i]))) != 0) {
				hintLetters[count++] = (byte) word[i];
			}
		}
		if(count != 0) {
			guessLetter((char)hintLetters[App.randomBelow(count)]);
		} else {
			guessLetter(word[1+App.randomBelow(word[0])]);
		}
	}

	private static boolean guessLetter(char ch) {
		boolean found = false;
		for (int i = 1; i <= word[0]; i++) {
			if(ch == word[i]) {
				revealedMask |= 1 << (i - 1);
				found = true;
			}
		}

		markLetter(ch, !found);
		return found;
	}

	/**
	 * Draws the word based on what the user has guessed so far.
	 * If a bit in guesses is not set, the character in position i+1 is drawn as an underscore.
	 * @param g Graphics context.
	 * @param word The chars prefixed by the length of the array.
	 * @param guesses A bit mask of the letters guessed.
	 * @param x x coordinate.
	 * @param y y coordinate.
	 */
	private void drawWord(Graphics g, char[] word, long guesses, int x, int y) {
		x += (glyphWidth >> 1);

		char ch;  // Character to draw at position i + 1

		for(int i = 0; i < word[0]; ++i) {  // word[0] es la cantidad de caracteres

			if ((guesses & (1 << i)) != 0)
				ch = word[i + 1];        // Carácter de la palabra
			else
				ch = '_';                   // Línea baja (no adivinada)

			this.font.drawChar(g, ch, x, y, 1);
			x += glyphWidth;                     // Siguiente posición X
		}
	}

	/**
	 * Draws the remaining life sprites, or the final sprite once all are gone.
	 * @param g Graphics context.
	 * @param x x coordinate.
	 * @param y y coordinate.
	 */
	private void drawLives(Graphics g, int x, int y) {
		if (misses < 10) {
			for (int i = 0; i < 10; i++) {
				if ((livesMask & (1 << i)) != 0) {
					this.spriteSheet.paintFrame(g, lifeBase + i, x, y, 0);
				}
			}
		} else {
			this.spriteSheet.paintFrame(g, lifeLast, x, y, 0);
		}
	}

	/**
	 * Resets the miss count and shows all lives again.
	 */
	private void resetLives() {
		misses = 0;
		livesMask = 1023; // All ten bits set
	}

	private void playCue(byte id) {
		this.pendingCue = id;
		this.showParts(5, this.chapterAnim, cueParts[id], 0, 0);
	}

	private void updateIdleCue() {
		if (mode != 1) {
			return;
		} else if (sprites.slots[5].kind != 2) {
			this.playCue(this.idleCue);
		}
	}

	private void playMessageCue(byte id) {
		if(id != lastCue) {
			lastCue = id;
			this.showParts(10, jmiAnim, messageCueParts[id], 0, 0);
		}
	}

	private void scrollMessage() {
		if(mode != 0) return;

		if (App.textLines != null) {
			int position;
			// Holding the 0x3000 keys scrolls the text faster.
			if((GameLoop.instance.keyState & 0x3000) == 0) position = this.scrollX -= this.scrollSpeed;
			else position = this.scrollX -= (10 << 8);

			// This condition triggers when the content goes off the screen.
			if (position >> 8 < -(App.textLines.length * font.lineHeight)) {
				App.clearTextLines();
				this.clearParts(10);
			}
		}
        if(sprites.slots[10].kind != 2) {
			this.playMessageCue(hintCue);
		}
	}

	/**
	 * Sets the lines that are shown scrolling left on the message panel.
	 */
	private void showText(String[] paragraph, int speed) {
		App.setTextLines(this.font, paragraph, App.viewWidth, 48);
		this.scrollX = 12288;
		this.scrollSpeed = speed;
		this.playMessageCue((byte)1);
		GameLoop.instance.keyState = 0;
	}

	/**
	 * Shows the message with the given index, wrapped to the view width.
	 */
	private void showMessage(int messageIndex, int speed) {
		this.showText(App.loadTextLinesFromBytes(messages[messageIndex].getBytes(), this.font, App.viewWidth), speed);
	}

	/**
	 * Switches the mode and clears the slots of the panel that is no longer shown,
	 * along with the choice slots.
	 * @param newMode 0 = message panel, 1 = gameplay.
	 */
	private void setMode(byte newMode) {
		if (newMode == mode) {
			return;
		} else {
			mode = newMode;
		}

		if (newMode == 1) {
			this.clearParts(10);

		} else {
			this.clearParts(5);
		}

		this.clearParts(0);
	}

	/**
	 * Set up a timer-based game phase.
	 * @param nextState The state to enter once the timer expires.
	 * @param def Countdown duration in ticks.
	 */
	private static void setTimedPhase(int nextState, int def) {
		if (def == 0) {
			state = (byte)nextState;
		} else {
			timer = (short)def;
			pendingState = (byte)nextState;
			state = 101;
		}
	}

	public final void update() {
		if (this.suspended) {
			return;
		}

		switch (state) {
			case 0:
				App.stopMusic();
				this.hintCue = 0;
				this.lastCue = -1;
				this.idleCue = 5;
				this.pendingCue = -1;
				this.resetLives();
				this.wordShown = false;
				this.setMode((byte)0);

				if (!App.transitionActive) {
					state = 1;
					App.playMusic("/play.mid", -1);
				}
				break;
			case 1:
				this.showText(App.loadTextLines("/jmi0", this.font, App.viewWidth), 256);
				setTimedPhase(2, 16);
				break;
			case 2:
				this.showMessage(stage == 1 ? 0 : App.randomRange(1, 3), 512);
				this.hintCue = 2;
				setTimedPhase(4, 16);
				break;
			case 4:
				App.stopMusic();
				this.resetLives();
				this.lastTickPosition = this.wheelPosition = App.randomBelow(360);
				this.wheelSpeed = App.randomRange(384, 512);
				state = 5;
				break;

            case 5:
            	boolean spin;
                if (this.wheelSpeed == 0) {
                    spin = false;
                } else {
                    this.wheelPosition += this.wheelSpeed;
                    this.wheelPosition %= 1792;
                    this.wheelSpeed = this.wheelSpeed * 245 >> 8;
                    if (this.wheelPosition >> 8 != this.lastTickPosition >> 8) {
                        if (App.soundEnabled) {
                            GameLoop.startSound(this.tickSound, 1);
                        }
                        this.lastTickPosition = this.wheelPosition;
                    }
                    if (this.wheelSpeed == 0) {
                        category = (byte) (this.wheelPosition >> 8);
                        if (App.soundEnabled) {
                            GameLoop.stopSound(this.tickSound);
                        }
                        spin = false;
                    } else {
                        spin = true;
                    }
                }
                if(!spin) {
                	this.hintCue = 0;
                    state = 6;
                }
                break;
            case 6:
                App.playMusic("/theme.mid", 1);
                this.showText(new String[]{App.texts[(7 + category)]}, 512);
                setTimedPhase(7, 16);
                break;
            case 7:
                byte categoryId = category;
                byte level = stage;
                int i;

                // Read a word of the chosen category from its resource file depending on the stage.
                try {
                    DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(categoryPaths[categoryId]));
					// If the category is being loaded for the first time.
                    if (wordLengths[categoryId] == null) {
						// Read the number of words in the category.
                        short size = stream.readShort();

						// Read the table of word lengths and store it in wordLengths[categoryId].
                        wordLengths[categoryId] = new byte[size];
                        GameLoop.readFully(stream, wordLengths[categoryId], 0, size);
                    } else {
						// Skip the 2-byte count and the length table that is already loaded.
                        stream.skipBytes(2 + wordLengths[categoryId].length);
                    }

					// Picks a word from the block that corresponds to the stage.
					//
					// Each stage has n/10 associated words: if the stage is 1, the first word is index 0,
					// but if the stage is 2, the first word is index n/10, and so on. 
					i = App.randomRange((level-1) * wordLengths[categoryId].length / 10, level * wordLengths[categoryId].length / 10-1);

					// Sum the lengths of the words before the chosen one.
					int skip = 0;
					for(int n = 0; n < i; n++) {
						skip += wordLengths[categoryId][n];
					}

					// Skip to the chosen word.
					stream.skipBytes(skip); 

					// Saves the word in word[].
					word[0] = (char) wordLengths[categoryId][i];
					for (i = 1; i <= word[0]; i++) word[i] = (char) (stream.readByte() & 0xFF);
					
					stream.close();
                } catch (IOException ex) {
					// Failure to load a word, unlikely to happen
				}
				revealedMask = 0;

				// Spaces are revealed from the start.
				for (i = 1; i <= word[0]; ++i) {
					if(word[i] == ' ') {
						revealedMask |= (1 << (i - 1));
					}
				}

				// One bit for every position of the word.
				fullMask = (1 << word[0]) - 1;

				// Resets missedLetters[] and usedLetters.
				GameScreen.missedLetters[0] = '\u0000';
				GameScreen.usedLetters = 0;

				// Resets the letter selection
				this.letterSelected = false;
				this.selectedKey = -1;
				this.pickHintLetter();
				this.idleCue = 5;
				this.playCue((byte)5);
				this.timeLeft = 1920;
				this.tickCountdown();
				this.setMode((byte)1);
				this.wordShown = true;
				state = 8;
				App.playMusic("/play.mid", -1);
				break;
			case 8:
				this.tickCountdown();
				break;
            case 9:
            	if(timer != 0 && --timer != 0) break;
                this.setMode((byte)0);
                this.wordShown = false;
                this.showMessage(App.randomRange(5, 9), 256);
                setTimedPhase(2, 16);
				break;
			case 10:
                if(timer != 0 && --timer != 0) break;
                this.setMode((byte)0);
                this.wordShown = false;
                this.showMessage(App.randomRange(11, 15), 256);
                this.hintCue = 3;
                setTimedPhase(11, 32);
                break;
			case 11:
                if(App.transitionActive) break;
                App.saveSettings();
                this.setMode((byte)1);
                this.playCue((byte)3);
                App.startTransition((byte)1, App.menuScreen, 16);
                break;
			case 12:
                if(pendingCue == 10) break;
                if (guessLetter(this.selectedLetter)) {
                    this.playCue((byte)8);
                    score += 10;
                    if ((revealedMask & fullMask) == fullMask) {
						score += 100;

                        // Advance to next stage
						if (++stage <= 10) {
							timer = 48;
							this.playCue((byte)1);
        					state = 9;
						} else {
							score += 6000;
							timer = 48;
							this.playCue((byte)9);
        					state = 14;
						}
					} else {
						state = 8;
					}
				} else {
					this.playCue((byte)7);
					if(misses == 5) {
						this.idleCue = 2;
					}
					state = 100;
				}
				break;
			case 13:
                if(App.transitionActive) break;
                App.saveSettings();
                this.setMode((byte)1);
                this.playCue((byte)9);
                MenuScreen.state = 7;
                App.startTransition((byte)1, App.menuScreen, 2);
				break;
			case 14:
                if(timer != 0 && --timer != 0) break;
                this.setMode((byte)0);
                this.wordShown = false;
                this.showMessage(App.randomRange(17, 17), 256);
                this.hintCue = 4;
                setTimedPhase(13, 32);
                break;
			case 100:
				if(choice < 2) {
					if(misses < 4) {
						selectChoice((byte)4);
					} else if (misses < 9) {
						selectChoice((byte)3);
					} else {
						selectChoice((byte)2);
					}
				} else if ((this.sprites.slots[1].flags & 4) != 0) {
					// Remove the next life sprite and spawn its animation in its place.
                    byte lifeId = lifeOrder[misses];
                    livesMask &= ~(1 << lifeId);
                    FrameData lifeFrame = spriteSheet.frames[lifeBase + lifeId];
                    sprites.createSprite(anim, -1, 20, -88 - lifeFrame.pivotX + (lifeFrame.width >> 1), -212 - lifeFrame.pivotY + (lifeFrame.height >> 1), 0, 0, 1);

                    if(++misses >= 10) {
                    	timer = 48;
                        this.playCue((byte)3);
        				state = 10;
        				return;
                    } else
                		state = 8;
                }
				break;
			case 101:
				if(App.textLines == null) {
					this.playMessageCue(hintCue);
					if(timer != 0 && --timer != 0) break;
					state = pendingState;
				}
				break;
			default:
		}

		this.sprites.update();
		if(this.sprites.slots[0].kind != 2) {
			selectChoice((byte)0);
		}
		this.updateIdleCue();
		this.scrollMessage();
	}

	/**
	 * Draw the board, countdown, scrolling prompts, selection overlays and score.
	 * @param g Graphics context.
	 */
	public final void render(Graphics g) {
		int baseX, baseY;
		int offX;
		int offY;

		if (!App.initialized) {
			App.updateScreenMetrics();
		}

		g.translate(-g.getTranslateX(), -g.getTranslateY());
		if (App.viewWidth < App.screenWidth || App.viewHeight < App.screenHeight) {
			g.setColor(0);
			g.fillRect(0, 0, App.screenWidth, App.screenHeight);
		}

		g.translate(App.offsetX, App.offsetY);
		baseX = App.halfViewWidth;
		baseY = App.viewHeight;
		if (this.mode == 1) {
			this.spriteSheet.paintFrame(g, this.backdropFrame, App.halfViewWidth, 0, 0);
		}

		if (this.wordShown) {
            drawWord(g, missedLetters, -1, 52 + 2, 24 + 4);
            drawWord(g, word, revealedMask, (App.viewWidth - word[0] * glyphWidth) >> 1, 5);
		}

		g.setClip(0, 52, App.viewWidth, App.viewHeight - 52);
		this.spriteSheet.paintFrame(g, this.mode == 1 ? this.gameplayFrame : this.messageFrame, baseX, baseY, 0);
		g.setClip(0, 0, App.viewWidth, App.viewHeight);
		g.translate(baseX, baseY);
		if(this.mode == 1){
            drawLives(g, -88, -212);
        } else {
            drawLives(g, 8 + 29, -212);
        }
		this.sprites.paint(g);
		g.translate(-baseX, -baseY);
		if (this.mode == 1) {
			this.spriteSheet.paintFrame(g, this.frameTop, baseX, baseY, 0);
			this.spriteSheet.paintFrame(g, this.bannerFrame, baseX, baseY, 0);

			offY = baseY - 44;
			offX = baseX + 6;

			// Four-digit score
			int rest = score;
			int divisor = 1000;

			for(int n = 4; n != 0; --n) {
				int digit = rest / divisor;
				rest -= digit * divisor;
				this.spriteSheet.paintFrame(g, this.digitBase + digit, offX, offY, 0);
				divisor /= 10;
				offX += 20;
				offY += 2;
			}

			if (this.wordShown) {
				this.spriteSheet.paintFrame(g, this.wheelBase + category, 20, App.viewHeight - 20, 0);

				// Remaining time without leading zeros, followed by '"'
				int timeY = App.viewHeight - 20 - (this.font.lineHeight >> 1);
				int timeX = 40;
				int digitWidth = this.font.charWidth('0');
				if (this.timeLeft != 0) {
					boolean started = false;
					int seconds = this.timeLeft / 16;
					int scale = 100;

					for(int n = 3; n != 0; --n) {
						int digit = seconds / scale;
						if (started || digit != 0) {
							seconds -= digit * scale;
							this.font.drawChar(g, (char)(digit + 48), timeX, timeY, 0);
							timeX += digitWidth;
							started = true;
						}

						scale /= 10;
					}
				} else {
					this.font.drawChar(g, '0', 40, timeY, 0);
					timeX = digitWidth + 40;
				}

				this.font.drawChar(g, '"', timeX, timeY, 0);
			}

			if (state == 8 && this.letterSelected) {
				this.spriteSheet.paintFrame(g, this.markFrame, baseX + 37, baseY - 182, 0);
				font.drawChar(g, selectedLetter, baseX + 13, baseY - 201, 17);

					if (isUsedLetter(selectedLetter)) {
						spriteSheet.paintFrame(g, this.letterMarker, baseX + 13, baseY - 201, 0);
					}
			}
		} else {
			this.spriteSheet.paintFrame(g, this.frameTop, baseX, baseY, 1);
			if (App.textLines != null) {
				App.drawScrolling(g, 0, 0, this.scrollX >> 8, 16777215);
			} else {
				g.setColor(16777215);
				g.fillRect(0, 0, App.viewWidth, 48);
			}

			g.setColor(0);
			g.fillRect(0, 48, App.viewWidth, 4);
			this.spriteSheet.paintFrame(g, this.barFrame, 0, 0, 0);
		}

		if (state == 5) {
			// Category wheel: seven icons on a circle, the one under the pointer highlighted
			int centerX = App.halfViewWidth;
			int centerY = 52 + App.halfViewHeight - 26;
			int radius = (Math.min(App.viewWidth, App.viewHeight - 52) >> 1) - 20;
			int angle = 270;

			for(int n = 0; n < 7; ++n) {
				int iconX = centerX + (radius * sineTable[angle + 90] >> 8);
				int iconY = centerY - (radius * sineTable[angle] >> 8);
				if (n != this.wheelPosition >> 8) {
					this.spriteSheet.paintFrame(g, this.wheelBase + n, iconX, iconY, 0);
				} else {
					this.spriteSheet.paintFrame(g, this.wheelBase + 7 + n, iconX, iconY, 0);
				}

				angle += 51;
				if (angle > 360) {
					angle %= 360;
				}
			}
		}

		if (this.pauseMenu) {
			g.setColor(0);
			g.fillRect(0, App.viewHeight - this.font.lineHeight - 2, App.viewWidth, this.font.lineHeight + 2);
			this.font.drawString(g, App.texts[3], 1, App.viewHeight - 1, 32);
			this.font.drawString(g, App.texts[5], App.halfViewWidth, App.viewHeight - 1, 33);
			this.font.drawString(g, App.texts[4], App.viewWidth - 1, App.viewHeight - 1, 34);
		}

		g.translate(-g.getTranslateX(), -g.getTranslateY());
		g.setClip(0, 0, App.screenWidth, App.screenHeight);
		App.drawTransition(g);
	}
}
