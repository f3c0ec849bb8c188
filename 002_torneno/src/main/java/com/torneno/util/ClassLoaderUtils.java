package com.torneno.util;

/**
 * Loads classes by name from the classpath of the current work.
 */
public final class ClassLoaderUtils {
  private ClassLoaderUtils() {
  }

  /**
   * The class of that name from the thread's context class loader, else from the loader of this
   * class.
   */
  public static Class<?> loadClassFromClasspath(String className) throws ClassNotFoundException {
    ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
    if (contextLoader != null) {
      try {
        return Class.forName(className, true, contextLoader);
      } catch (ClassNotFoundException e) {
        // tried again below with this class's own loader
      }
    }
    return Class.forName(className);
  }
}
