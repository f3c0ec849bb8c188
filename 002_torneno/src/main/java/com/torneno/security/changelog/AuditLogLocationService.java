package com.torneno.security.changelog;

/**
 * Records, for the current thread, where in the server a change is being made, so that audit log
 * entries written meanwhile can name it.
 */
public final class AuditLogLocationService {
  /**
   * The places that make changes on behalf of the system rather than a user.
   */
  public enum Location {
    CONFIGURATION_LOADER
  }

  /**
   * Work run at a location.
   */
  public interface RunnableWithException {
    void run() throws Exception;
  }

  private static final ThreadLocal<Location> CURRENT = new ThreadLocal<Location>();

  private AuditLogLocationService() {
  }

  /**
   * The location of the work running on this thread, or null outside any.
   */
  public static Location getLocation() {
    return CURRENT.get();
  }

  /**
   * Runs the work with the location set, then restores the location that was set before.
   */
  public static void runWithLocation(Location location, RunnableWithException runnable) throws Exception {
    Location previous = CURRENT.get();
    CURRENT.set(location);
    try {
      runnable.run();
    } finally {
      if (previous == null) {
        CURRENT.remove();
      } else {
        CURRENT.set(previous);
      }
    }
  }
}
