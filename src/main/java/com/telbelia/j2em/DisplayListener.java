package com.telbelia.j2em;

/**
 * Hears each frame that the UI thread paints, and the emulator's stop.
 */
public interface DisplayListener {
   void onFrame();

   void onStop();
}
