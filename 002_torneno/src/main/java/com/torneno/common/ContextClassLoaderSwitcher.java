package com.torneno.common;

import java.util.concurrent.Callable;

/**
 * Runs work with another context class loader on the current thread, then puts the thread's own
 * loader back.
 */
public final class ContextClassLoaderSwitcher {
  private ContextClassLoaderSwitcher() {
  }

  public static <T> T runInContext(ClassLoader classLoader, Callable<T> work) throws Exception {
    Thread thread = Thread.currentThread();
    ClassLoader original = thread.getContextClassLoader();
    thread.setContextClassLoader(classLoader);
    try {
      return work.call();
    } finally {
      thread.setContextClassLoader(original);
    }
  }
}
