/*
 * Runs the title flow as a state machine in the static state byte: update animates the splash and
 * the scrolling text, onKey moves between the menu, chapter choice, help, about and high-score
 * views, and render draws whichever view is current. activate loads the font, sprite sheet,
 * animation and menu labels the other methods use, and deactivate drops them. Each frame the menu
 * panel is drawn into an off-screen image, sprinkled with random gray noise, and copied over a
 * drifting tiled background. onKey, update and render are synchronized, so a state change from one
 * never lands partway through another.
 */
package unnamed;

import app.App;

import java.io.IOException;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen extends Scene {
   /**
    * Static, so shared by every instance: 1 loads the splash, 2 plays it, 4 is the menu, 5 about,
    * 6 help, 7 falling sprites, 8 high score, 9 chapter choice.
    */
   public static byte state;

   // References
   private GlyphFont font;
   private SpriteSheet menuSprites;
   private Animation menuAnim;
   private byte chapterFrame;

   // Menu data
   private String[] labels;
   private String currentLabel;
   private byte selectedIndex;
   /**
    * Vertical offset handed to App.drawScrolling; 0 is the top and more negative values scroll the
    * text further up.
    */
   private int scrollY;
   private byte scrollSpeed;

   // Menu layout
   private static int panelX;
   private static int panelY;
   private static int panelWidth;
   private static int panelHeight;

   // Off-screen panel and noise images
   private Image backBuffer;
   private Graphics backGraphics;
   private Image[] blinkImages;
   private Image[] blinkBars;

   // Music save state
   private String pendingMusic = null;
   // Animation offset of the menu arrows
   private int arrowOffset = 0;

   // Splash screen data
   private Image splashImage;
   private int splashTimer;
   private Image splashCursor;
   private int splashY1;
   private int splashVelY1;
   private int splashY2;
   private int splashVelY2;

   // Scrolling background
   private static int scrollX = 0;
   private static int scrollBgY = 0;
   private static short tileSize;
   private static byte tileIndex;

   public MenuScreen() {
      // Starting in state 1 makes the first update load the splash images.
      this.state = 1;
   }

   public final void onFocusChanged(boolean focused) {
      // Music playing when focus is lost is remembered and stopped, then restarted looping on
      // regain; a second gain finds pendingMusic null and does nothing.
      if (focused) {
         if (this.pendingMusic != null) {
            App.playMusic(this.pendingMusic, -1);
            this.pendingMusic = null;
         }
      } else {
         this.pendingMusic = App.currentMusic;
         App.stopMusic();
      }

      GameLoop.instance.frozen = !focused;
   }

   public final boolean reset() {
      this.selectedIndex = 0;
      // labels must already be loaded by activate, or this throws.
      this.currentLabel = this.labels[0];
      if (App.transitionType == 3) {
         App.startTransition((byte)2, null, 16);
      }

      // In state 7, every sprite slot is emptied by setting its kind to 0.
      if (this.state == 7) {
         SpriteManager sprites = App.gameScreen.sprites;

         for(int slot = 0; slot < sprites.capacity; ++slot) {
            sprites.slots[slot].kind = 0;
         }

         App.gameScreen.showParts(5, App.gameScreen.chapterAnim, GameScreen.cueParts[9], 8, 225);
      }

      App.playMusic("/title.mid", -1);
      // Coming back from chapter choice lands on the main menu.
      if (this.state == 9) {
         this.state = 4;
      }

      return true;
   }

   public final void activate() {
      System.gc();

      try {
         this.font = new GlyphFont("/fntb.f");
         // One pixel is added to the font's line pitch, which also changes every vertical anchor
         // offset drawn with it.
         ++this.font.lineHeight;
         this.menuSprites = new SpriteSheet().load("/menu.s");
         this.menuAnim = new Animation().load("/menu.a", this.menuSprites);
         // render adds the chapter number, 1 or 2, to this frame index in state 9.
         this.chapterFrame = (byte)this.menuSprites.findFrame(200);
         tileIndex = 2;
         // The width of frame 2 serves as the background tile step.
         tileSize = this.menuSprites.frames[tileIndex].width;
         // Entries 0 to 5 are the menu items, 7 and 8 the sound on and off suffixes, and 2 is
         // reused as the high-score caption.
         this.labels = App.loadTextLines("/menu.txt", null, 0);
      } catch (IOException e) {
      }

      super.activate();
   }

   public final void deactivate() {
      this.font.release();
      this.font = null;
      this.menuSprites.releaseFrames();
      this.menuSprites = null;
      this.menuAnim.release();
      this.menuAnim = null;
      this.backBuffer = null;
      this.backGraphics = null;
      int index;
      // The noise images exist only once render has drawn a panel, hence the null checks.
      if (this.blinkImages != null) {
         for(index = 0; index < this.blinkImages.length; ++index) {
            this.blinkImages[index] = null;
         }

         this.blinkImages = null;
      }

      if (this.blinkBars != null) {
         for(index = 0; index < this.blinkBars.length; ++index) {
            this.blinkBars[index] = null;
         }

         this.blinkBars = null;
      }

      for(index = this.labels.length - 1; index >= 0; --index) {
         this.labels[index] = null;
      }

      this.labels = null;
      System.gc();
      super.deactivate();
   }

   public final synchronized void onKey(int key) {
      if (!App.transitionActive) {
         short keyState = GameLoop.instance.keyState;
         switch(this.state) {
         case 4:
            byte before = this.selectedIndex;
            // keyState is a bitmask: 1028 steps back and 2056 forward, wrapping over the six items
            // 0 to 5, and 12288 confirms.
            if ((keyState & 1028) != 0) {
               if (--this.selectedIndex < 0) {
                  this.selectedIndex = 5;
               }
            } else if ((keyState & 2056) != 0) {
               if (++this.selectedIndex > 5) {
                  this.selectedIndex = 0;
               }
            } else if ((keyState & 12288) != 0) {
               switch(this.selectedIndex) {
               case 0:
                  this.state = 9;
                  break;
               case 1:
                  App.soundEnabled = !App.soundEnabled;
                  if (App.soundEnabled) {
                     App.playMusic("/title.mid", -1);
                  } else {
                     App.stopMusic();
                  }

                  // Forces the label rebuild below, so the on/off suffix follows the new setting
                  // even though the index did not change.
                  before = -1;
                  break;
               case 2:
                  this.state = 8;
                  break;
               case 3:
                  System.gc();
                  // Help text is wrapped to panelWidth; keyState is cleared because the confirm
                  // bits are inside the 28672 exit mask of state 6, which would otherwise close
                  // help on the next update.
                  App.setTextLines(this.font, App.loadTextLines("/help.txt", this.font, panelWidth), panelWidth, panelHeight);
                  GameLoop.instance.keyState = 0;
                  this.scrollY = 0;
                  this.scrollSpeed = 0;
                  this.state = 6;
                  break;
               case 4:
                  this.showAbout();
                  break;
               case 5:
                  App.stopMusic();
                  App.saveSettings();
                  GameLoop.instance.stop(true);
               }
            }

            if (this.selectedIndex != before) {
               this.currentLabel = this.labels[this.selectedIndex];
               if (this.selectedIndex == 1) {
                  // Item 1 shows labels[1] followed by labels[7] when sound is on or labels[8]
                  // when off.
                  this.currentLabel = this.currentLabel + this.labels[App.soundEnabled ? 7 : 8];
               }
            }
            break;
         case 5:
            if ((keyState & 12288) != 0 || (keyState & 16384) != 0) {
               GameLoop.instance.keyState = 0;
               App.clearTextLines();
               this.state = 4;
            }
            break;
         case 6:
         default:
            break;
         // Any key here frees the game screen's chapter images and sprites before showing the
         // about text.
         case 7:
            // Once these are released, the null check in update state 7 skips the sprites, and
            // showAbout leaves state 7 so render stops painting them.
            App.gameScreen.chapterSheet.releaseFrames();
            App.gameScreen.chapterSheet = null;
            App.gameScreen.chapterAnim.release();
            App.gameScreen.chapterAnim = null;
            App.gameScreen.sprites.dispose();
            App.gameScreen.sprites = null;
            this.showAbout();
            break;
         case 8:
            GameLoop.instance.keyState = 0;
            this.state = 4;
            break;
         case 9:
            if ((keyState & 1028) != 0) {
               // The chapter wraps between 1 and 2 in both directions.
               if (--App.gameScreen.chapter <= 0) {
                  App.gameScreen.chapter = 2;
               }
            } else if ((keyState & 2056) != 0) {
               if (++App.gameScreen.chapter > 2) {
                  App.gameScreen.chapter = 1;
               }
            } else {
               if ((keyState & 12288) != 0) {
                  // The menu font is handed over before the transition to the game screen.
                  App.textRenderer = this.font;
                  App.startTransition((byte)1, App.gameScreen, 16);
                  return;
               }

               if ((keyState & 16384) != 0) {
                  this.state = 4;
                  return;
               }
            }
         }

      }
   }

   private void showAbout() {
      System.gc();
      App.setTextLines(this.font, App.loadTextLines("/about.txt", this.font, panelWidth), panelWidth, panelHeight);
      GameLoop.instance.keyState = 0;
      // Text starts one panel height down, and update state 5 scrolls it up from there.
      this.scrollY = panelHeight;
      this.state = 5;
   }

   public final synchronized void update() {
      short keyState = GameLoop.instance.keyState;
      switch(this.state) {
      case 1:
         try {
            this.splashImage = Image.createImage("/m.png");
            this.splashCursor = Image.createImage("/p.png");
         } catch (Exception e) {
         }

         this.splashY1 = -100;
         this.splashVelY1 = 0;
         this.splashY2 = -150;
         this.splashVelY2 = 0;
         // Number of updates in two seconds: a frameDelay of 50 ms gives 2 * (1000 / 50) = 40,
         // with integer division.
         this.splashTimer = (int)(2L * (1000L / GameLoop.instance.frameDelay));
         this.state = 2;
         break;
      case 2:
         // Velocity grows by 1 per update up to 9; past 13 the image is pinned there and bounces
         // back at three quarters, truncated toward zero, so 9 becomes -6. A landing at speed 1
         // yields 0, and from then on each update raises it to 1 and the clamp returns it to 0, so
         // the rest test below stays true.
         if (++this.splashVelY1 > 9) {
            this.splashVelY1 = 9;
         }

         this.splashY1 += this.splashVelY1;
         if (this.splashY1 > 13) {
            this.splashY1 = 13;
            this.splashVelY1 = -this.splashVelY1 * 3 / 4;
         }

         if (++this.splashVelY2 > 9) {
            this.splashVelY2 = 9;
         }

         this.splashY2 += this.splashVelY2;
         if (this.splashY2 > 13) {
            this.splashY2 = 13;
            this.splashVelY2 = -this.splashVelY2 * 3 / 4;
         }

         // the timer only runs once both bouncing images have come to rest
         if (this.splashY1 == 13 && this.splashVelY1 == 0 && this.splashY2 == 13 && this.splashVelY2 == 0) {
            --this.splashTimer;
         }

         // Any key skips the rest of the splash.
         if (this.splashTimer == 0 || GameLoop.instance.keyState != 0) {
            this.splashImage = null;
            this.splashCursor = null;
            GameLoop.instance.keyState = 0;
            this.state = 4;
         }
         break;
      case 4:
         break;
      case 5:
         // One pixel per update until scrollY reaches -(lineCount - 4) * lineHeight; e.g. 20 lines
         // of 12 pixels stop at -192.
         if (this.scrollY > -(App.lineCount - 4) * this.font.lineHeight) {
            --this.scrollY;
         }
         break;
      case 6:
         // Mask 514 pushes the speed toward -5 and 257 toward 5; with neither, subtracting
         // App.sign steps it back toward zero.
         if ((keyState & 514) != 0 && this.scrollSpeed > -5) {
            --this.scrollSpeed;
         } else if ((keyState & 257) != 0 && this.scrollSpeed < 5) {
            ++this.scrollSpeed;
         } else {
            this.scrollSpeed = (byte)(this.scrollSpeed - App.sign(this.scrollSpeed));
         }

         this.scrollY += this.scrollSpeed;
         int textHeight = App.lineCount * this.font.lineHeight;
         // The lower bound is 0 when the text fits, otherwise its overflow: 30 lines of 12 pixels
         // in a panel 100 high allow -260 to 0.
         this.scrollY = App.clamp(this.scrollY, textHeight <= panelHeight ? 0 : -(textHeight - panelHeight), 0);
         if ((keyState & 28672) != 0) {
            GameLoop.instance.keyState = 0;
            App.clearTextLines();
            this.state = 4;
         }
         break;
      case 7:
         if (App.gameScreen.sprites != null) {
            int slot;
            Sprite sprite;
            for(slot = 15; slot >= 0; --slot) {
               sprite = App.gameScreen.sprites.slots[slot];
               // y >> 8 is the whole part of the fixed-point y; matching sprites are freed once 20
               // pixels below the panel.
               if (sprite.kind == 2 && sprite.extra == 1 && sprite.y >> 8 > panelHeight + 20) {
                  App.gameScreen.sprites.releaseSlot(slot);
               }
            }

            // Roughly one update in ten adds a sprite from menuAnim at a random x across the panel
            // and y -20, with velocityY between 256 and 768.
            if (App.randomBelow(10) == 0) {
               slot = App.gameScreen.sprites.createSprite(this.menuAnim, -1, App.randomRange(10, 11), App.randomBelow(panelWidth), -20, 0, 1, 1);
               if (slot != -1) {
                  sprite = App.gameScreen.sprites.slots[slot];
                  sprite.velocityX = 0;
                  sprite.velocityY = App.randomRange(256, 768);
               }
            }

            App.gameScreen.sprites.update();
         }
      }

   }

   public final synchronized void render(Graphics g) {
      if (!App.initialized) {
         App.updateScreenMetrics();
         // The layer holds inclusive corners, so 1 is added: x0 -60 and x1 59 give a width of 120.
         // This runs only while App.initialized is false.
         short[] bounds = this.menuSprites.frames[this.menuSprites.findFrame(2)].layers[0];
         panelX = App.halfViewWidth + bounds[0];
         panelY = App.viewHeight + bounds[1];
         panelWidth = bounds[2] - bounds[0] + 1;
         panelHeight = bounds[3] - bounds[1] + 1;
      }

      // Translation and clip left by the previous frame are cleared before anything is drawn.
      g.translate(-g.getTranslateX(), -g.getTranslateY());
      g.setClip(0, 0, Displayable.getWidth(), Displayable.getHeight());
      if (this.state != 1 && this.state != 2) {
         // tile the scrolling background over the whole screen
         int firstCol = scrollX / tileSize;
         if (scrollX < 0) {
            --firstCol;
         }

         int firstRow = scrollBgY / tileSize;
         if (scrollBgY < 0) {
            --firstRow;
         }

         for(int tileY = -scrollBgY + firstRow * tileSize; tileY < App.screenHeight; tileY += tileSize) {
            for(int tileX = -scrollX + firstCol * tileSize; tileX < App.screenWidth; tileX += tileSize) {
               this.menuSprites.paintFrame(g, tileIndex, tileX, tileY, 0);
            }
         }

         // The tiles shift one pixel left and one down per frame; everything after this is drawn
         // relative to App.offsetX and offsetY.
         ++scrollX;
         --scrollBgY;
         g.translate(App.offsetX, App.offsetY);
      }

      switch(this.state) {
      case 1:
      case 3:
         break;
      // The splash fills the whole screen with a solid colour, centres the image and draws the two
      // bouncing copies of the second image at fixed x offsets.
      case 2: {
         int width = Displayable.getWidth();
         int height = Displayable.getHeight();
         int imageX = width - this.splashImage.getWidth() >> 1;
         int imageY = height - this.splashImage.getHeight() >> 1;
         g.setColor(16737792);
         g.fillRect(0, 0, width, height);
         g.drawImage(this.splashImage, imageX, imageY, 0);
         g.drawImage(this.splashCursor, imageX + 103, imageY + this.splashY1, 0);
         g.drawImage(this.splashCursor, imageX + 137, imageY + this.splashY2, 0);
         break;
      }
      default: {
         // Built on the first panel draw, once panelWidth and panelHeight are known; each of the
         // five shades uses one random level from 40 to 74 for all three channels.
         if (this.backBuffer == null) {
            this.backBuffer = Image.createImage(panelWidth, panelHeight);
            this.backGraphics = this.backBuffer.getGraphics();
            this.blinkImages = new Image[5];
            this.blinkBars = new Image[5];

            for(int i = 0; i < 5; ++i) {
               int gray = App.randomRange(40, 74);
               int color = gray | gray << 8 | gray << 16;
               this.blinkImages[i] = Image.createImage(1, 1);
               Graphics pixelGraphics = this.blinkImages[i].getGraphics();
               pixelGraphics.setColor(color);
               pixelGraphics.fillRect(0, 0, 1, 1);
               this.blinkBars[i] = Image.createImage(1, panelHeight);
               Graphics barGraphics = this.blinkBars[i].getGraphics();
               barGraphics.setColor(color);
               barGraphics.fillRect(0, 0, 1, panelHeight);
            }
         }

         // In about and help the panel is not cleared here; drawScrolling is passed the same fill
         // colour instead.
         if (this.state != 6 && this.state != 5) {
            this.backGraphics.setColor(2368548);
            this.backGraphics.fillRect(0, 0, panelWidth, panelHeight);
         }

         if (this.state != 7) {
            // A random shift of 0 or 1 pixel jitters the panel content; translate accumulates, so
            // it is undone below, and state 7 skips both steps.
            this.backGraphics.translate(App.randomBelow(2), App.randomBelow(2));
         }

         switch(this.state) {
         case 4:
            this.font.drawString(this.backGraphics, this.currentLabel, panelWidth >> 1, panelHeight >> 1, 17);
            break;
         case 5:
         case 6:
            App.drawScrolling(this.backGraphics, 0, 0, this.scrollY, 2368548);
            break;
         case 7:
            App.gameScreen.sprites.paint(this.backGraphics);
            break;
         case 8:
            // Anchor 33 puts the caption's bottom at the centre and anchor 1 puts the score's top
            // there.
            this.font.drawString(this.backGraphics, this.labels[2], panelWidth >> 1, panelHeight >> 1, 33);
            this.font.drawString(this.backGraphics, Integer.toString(App.highScore), panelWidth >> 1, panelHeight >> 1, 1);
            break;
         case 9:
            this.menuSprites.paintFrame(this.backGraphics, this.chapterFrame + App.gameScreen.chapter, panelWidth >> 1, panelHeight >> 1, 0);
         }

         if (this.state == 4 || this.state == 9) {
            int halfWidth = this.font.stringWidth(this.currentLabel) >> 1;
            // Anchor 18 places the right edge of '<' and anchor 16 the left edge of '>' beside the
            // label, pushed out by arrowOffset, which cycles 0 to 4 each frame; in state 9 the
            // spacing comes from labels[0].
            this.font.drawChar(this.backGraphics, '<', (panelWidth >> 1) - halfWidth - this.arrowOffset, panelHeight >> 1, 18);
            this.font.drawChar(this.backGraphics, '>', (panelWidth >> 1) + halfWidth + this.arrowOffset, panelHeight >> 1, 16);
            ++this.arrowOffset;
            if (this.arrowOffset > 4) {
               this.arrowOffset = 0;
            }
         }

         if (this.state != 7) {
            this.backGraphics.translate(-this.backGraphics.getTranslateX(), -this.backGraphics.getTranslateY());
         }

         // random gray specks and vertical bars as screen noise
         for(int count = 100; count != 0; --count) {
            this.backGraphics.drawImage(this.blinkImages[App.randomBelow(5)], App.randomBelow(panelWidth), App.randomBelow(panelHeight), 0);
         }

         for(int count = 2; count != 0; --count) {
            this.backGraphics.drawImage(this.blinkBars[App.randomBelow(5)], App.randomBelow(panelWidth), 0, 0);
         }

         // Frames 1 and 0 sit at bottom and top centre, texts[1] is anchored bottom-left and
         // texts[2] bottom-right.
         g.drawImage(this.backBuffer, panelX, panelY, 0);
         this.menuSprites.paintFrame(g, 1, App.halfViewWidth, App.viewHeight, 0);
         this.menuSprites.paintFrame(g, 0, App.halfViewWidth, 0, 0);
         this.font.drawString(g, App.texts[1], 1, App.viewHeight - 1, 32);
         this.font.drawString(g, App.texts[2], App.viewWidth - 1, App.viewHeight - 1, 34);
      }
      }

      // Translation is cleared so the transition draws in screen coordinates.
      g.translate(-g.getTranslateX(), -g.getTranslateY());
      App.drawTransition(g);
   }

}
