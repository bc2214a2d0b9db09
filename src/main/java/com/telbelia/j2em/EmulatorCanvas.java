/*
 * Hosts a MIDlet on a desktop Java runtime: it loads the app class, owns a back buffer image that
 * the current Canvas paints into, and runs a UI thread that ticks at frameRate. Each tick paints
 * if a repaint was requested, notifies the listener, releases repaintPermit, wakes threads blocked
 * in waitForUiThread and runs at most one queued task. setCanvas routes painting and keys to the
 * shown Canvas through the key mapper and renderer. The single instance is shared through
 * getInstance; loadApp starts the loop and the app, and stopApp or stop ends the loop.
 */
package com.telbelia.j2em;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.LinkedList;
import java.util.Locale;
import java.util.concurrent.Semaphore;
import java.util.jar.Manifest;

import com.telbelia.j2em.loader.AppLoader;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class EmulatorCanvas {
   private DisplayListener listener;
   KeyMapper keyMapper;
   private static EmulatorCanvas instance;
   Renderer renderer;
   private MIDlet app;
   private final Semaphore repaintPermit;
   private Canvas currentScreen;
   private boolean repaintPending;
   private Image backBuffer;
   private boolean running;
   private long frameDelayMs;
   /**
    * Guards painting, and is the monitor that waitForUiThread waits on.
    */
   private Object lock;
   private final LinkedList taskQueue;
   private final Runnable uiLoop;
   private Thread uiThread;
   /**
    * Format pattern with one %s for the name, used by resolveFile.
    */
   private String pathPattern;
   private Manifest manifest;
   private int frameRate;

   public static EmulatorCanvas getInstance() {
      // Created on the first call; later calls return the same object.
      return instance == null?(instance = new EmulatorCanvas()):instance;
   }

   private EmulatorCanvas() {
      this.repaintPermit = new Semaphore(1);
      this.frameRate = 20;
      // 20 frames per second gives a 50 ms tick; a rate of 0 would mean no pacing, with only a 1
      // ms sleep per tick.
      this.frameDelayMs = this.frameRate != 0?1000 / this.frameRate:0;
      this.running = false;
      this.taskQueue = new LinkedList();
      this.lock = new Object();
      // paints pending frames and runs one queued task per tick
      this.uiLoop = () -> {
         // A loop that a later load has replaced ends too, so one loop runs at a time.
         while(this.running && Thread.currentThread() == this.uiThread) {
            try {
               // The deadline is taken before painting, so paint and task time count toward the
               // tick.
               long deadline = System.currentTimeMillis() + this.frameDelayMs;
               synchronized(this.lock) {
                  if(this.currentScreen != null && this.repaintPending) {
                     this.repaintPending = false;
                     // setCanvas may clear currentScreen meanwhile, so the screen is read once.
                     Canvas screen = this.currentScreen;
                     if(screen != null) {
                        screen.callPaint(this.backBuffer.getGraphics());
                        if(this.listener != null) {
                           this.listener.onFrame();
                        }
                     }

                     // Released once per requested paint, even if the screen was cleared in the
                     // meantime.
                     this.repaintPermit.release();
                  }

                  // Wakes every waitForUiThread caller once per tick, whether or not anything was
                  // painted.
                  this.lock.notifyAll();
               }

               synchronized(this.taskQueue) {
                  // One task runs per tick, on this thread, while the queue is locked.
                  Runnable task = (Runnable)this.taskQueue.poll();
                  if(task != null) {
                     task.run();
                  }
               }

               if(this.frameDelayMs != 0L) {
                  long remaining = deadline - System.currentTimeMillis();
                  // Sleeps at least 1 ms even when the tick overran its deadline.
                  Thread.sleep(remaining > 0L?remaining:1L);
               } else {
                  Thread.sleep(1L);
               }
            } catch (InterruptedException e) {
               // An interrupt doesn't stop the loop.
               e.printStackTrace();
            }
         }

      };
      EmulatorState.active = false;
      // The platform properties are set before any app loads, so the app can read them.
      System.setProperty("microedition.configuration", "cdc");
      System.setProperty("microedition.encoding", "UTF-8");
      System.setProperty("microedition.locale", Locale.getDefault().toLanguageTag());
      System.setProperty("microedition.platform", "J2eM");
      this.setSize(240, 320);
      // Makes the first tick paint straight away.
      this.repaintPending = true;
      this.keyMapper = new KeyMapper();
      this.renderer = new Renderer();
   }

   public final KeyMapper getKeyMapper() {
      return this.keyMapper;
   }

   public final Manifest getManifest() {
      return this.manifest;
   }

   public final void setManifest(Manifest manifest) {
      this.manifest = manifest;
   }

   public final void loadApp(String className) {
      if(this.app == null) {
         try {
            // The class comes from AppLoader's class loader and needs a public no-argument
            // constructor; on failure app stays null and nothing starts.
            this.app = (MIDlet)AppLoader.getClassLoader().loadClass(className).newInstance();
         } catch (Exception e) {
            e.printStackTrace();
         }

         if(this.app != null) {
            try {
               // running is set before the thread starts, otherwise the loop would exit at once.
               this.running = true;
               // A thread runs only once, so each app gets a UI thread of its own.
               (this.uiThread = new Thread(this.uiLoop, "J2eM.UI-Thread")).start();
               // startApp runs on the calling thread, after the UI thread is already live.
               this.app.callStartApp();
            } catch (MIDletStateChangeException e) {
               e.printStackTrace();
            }

         }
      }
   }

   public final void stopApp() {
      if(this.running) {
         // The app is destroyed while the UI loop still runs, since its thread may be waiting on
         // a tick.
         try {
            this.app.callDestroyApp(true);
         } catch (MIDletStateChangeException e) {
            e.printStackTrace();
         }

         // Clearing app lets loadApp start another app.
         this.running = false;
         this.app = null;
      }
   }

   public final void setSize(int width, int height) {
      EmulatorState.width = width;
      EmulatorState.height = height;
      // The old back buffer is replaced, so earlier pixels are lost; the new one starts black.
      this.backBuffer = Image.createImage(EmulatorState.width, EmulatorState.height);
      Graphics2D graphics;
      (graphics = (this.backBuffer.bufferedImage.createGraphics())).setColor(Color.black);
      graphics.fillRect(0, 0, width, height);
   }

   public final BufferedImage getBackImage() {
      return this.backBuffer.bufferedImage;
   }

   public final void setCanvas(Displayable canvas) {
      Canvas previous = this.currentScreen;
      // Only screens of type Canvas get painting and keys; other canvases leave both targets null.
      this.currentScreen = canvas instanceof Canvas?(Canvas)canvas:null;
      this.keyMapper.target = this.currentScreen;
      this.renderer.target = this.currentScreen;
      if(this.currentScreen != null) {
         // The new screen is notified before the old one is hidden.
         this.currentScreen.callShowNotify();
      }

      if(previous != null) {
         previous.callHideNotify();
      }

   }

   public final FontMetrics getFontMetrics() {
      return this.backBuffer.bufferedImage.getGraphics().getFontMetrics();
   }

   public final void requestRepaint() {
      // This only sets a flag; the paint happens on the next UI tick.
      this.repaintPending = true;
   }

   public final void waitForUiThread() {
      synchronized(this.lock) {
         // The UI thread would otherwise wait on its own notifyAll, so it returns at once.
         if(Thread.currentThread() == this.uiThread) {
            return;
         }

         // The AWT event thread is never blocked; any other thread waits until the next tick's
         // notifyAll.
         if(!"AWT-EventQueue-0".equals(Thread.currentThread().getName())) {
            try {
               this.lock.wait();
            } catch (InterruptedException e) {
               e.printStackTrace();
            }
         }

      }
   }

   public final void setPathPattern(String pattern) {
      this.pathPattern = pattern;
   }

   public final File resolveFile(String name) {
      // Example: pattern saves/%s.dat and name a give saves/a.dat.
      return new File(String.format(Locale.ENGLISH, this.pathPattern, new Object[]{name}));
   }

   public final void setListener(DisplayListener listener) {
      this.listener = listener;
   }

   /**
    * Unlike stopApp, this does not destroy the app and leaves it set, so loadApp will not start
    * another.
    */
   public final void stop() {
      if(this.listener != null) {
         this.listener.onStop();
      }

      this.running = false;
   }
}
