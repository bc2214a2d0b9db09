package com.telbelia.j2em.loader;

/**
 * Where the emulator takes the application's classes from: the program's own class path.
 */
public final class AppLoader {
   public static ClassLoader getClassLoader() {
      return AppLoader.class.getClassLoader();
   }
}
