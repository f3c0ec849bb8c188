package com.torneno.common;

/**
 * Whether the application server is shutting down: true once the shutdown of the Java virtual
 * machine it runs in has begun.
 */
public final class AppServerInfo {
  private static volatile boolean shuttingDown;

  static {
    Runtime.getRuntime().addShutdownHook(new Thread(() -> shuttingDown = true, "app-server-shutdown-flag"));
  }

  private AppServerInfo() {
  }

  public static boolean isAppServerShuttingDown() {
    return shuttingDown;
  }
}
