package com.telbelia.j2em;

/**
 * The emulator's shared state: the screen size.
 */
public final class EmulatorState {
   public static boolean active;
   public static int width;
   public static int height;
}
