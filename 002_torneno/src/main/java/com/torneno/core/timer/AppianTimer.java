package com.torneno.core.timer;

/**
 * Simple base class for recurring timers. A subclass is registered with
 * {@link AppianTimerSystem#register(AppianTimer)}, which runs it on its own daemon {@link Thread}: the first
 * {@link #timeout()} follows the initial delay and later ones follow each interval until the timer is canceled.
 * Messages can be delivered to a registered timer through {@link AppianTimerSystem#sendMessage(String, Object)}. <br>
 * <b>Note:</b> timers are not persisted and do not survive app server restarts
 */

public abstract class AppianTimer {
  private String           id;

  private int              version;

  private long             interval;

  private long             initial;

  /**
   * Volatile because cancel() can run on another thread, such as AppianTimerSystem.shutdown(),
   * while the timer's own thread polls this flag.
   */
  private volatile boolean canceled = false;

  /**
   * Constructor for timers whose first timeout comes after the same amount of time as the subsequent ones.
   * 
   * @param id
   *          NOT-NULL identity. This value should in general be hard coded within the class itself or a static value defined within the class or a related utility class
   * @param version
   *          Should be bumped up when a new implementation of {@link AppianTimer#timeout()} is made
   * @param interval
   *          The number of milliseconds between invocations of the timeout method
   * @throws NullPointerException
   *           if identity is null
   * @throws IllegalArgumentException
   *           if interval is zero or less (0 or negative)
   * 
   */
  public AppianTimer(final String id, final int version, final long interval) {
    // The first timeout waits one full interval, the same as every later one.
    this(id, version, interval, interval);
  }

  /**
   * Constructor for timers that run an initial timeout after the first delay, then at subsequent intervals thereafter.
   * 
   * @param id
   *          NOT-NULL identity. This value should in general be hard coded within the class itself or a static value defined within the class or a related utility class
   * @param version
   *          Should be bumped up when a new implementation of {@link AppianTimer#timeout()} is made
   * @param initial
   *          How much time to wait between the start of the timer and the invocation of the first timeout, in milliseconds
   * @param interval
   *          How much time to wait between invocations of all timeouts after the first, in milliseconds
   * @throws NullPointerException
   *           if identity is null
   * @throws IllegalArgumentException
   *           if interval is zero or less (0 or negative)
   * 
   */
  public AppianTimer(final String id, final int version, final long initial, final long interval) {

    if (id == null) {
      throw new NullPointerException("Cannot set TimerIdentity id to null");
    }
    this.id = id;
    this.version = version;
    // Zero is rejected as well as negatives. The initial delay has no check of its own.
    if (interval <= 0) {
      throw new IllegalArgumentException("Cannot set interval less than zero");
    }
    this.initial = initial;
    this.interval = interval;
  }

  /**
   * Returns the timer id
   * 
   * @return the timer id: NONNULL String
   */
  public String getId() {
    return id;
  }

  /**
   * Returns timer version
   * 
   * @return the timer version
   */
  public int getVersion() {
    return version;
  }

  public long getInitial() {
    return initial;
  }

  public long getInterval() {
    return interval;
  }

  @Override
  public String toString() {
    return id + " version " + version + " interval " + interval + "ms (" + this.getClass().getName() + ")";
  }

  /**
   * Equality and hash depend on the id alone, so timers of different versions or classes that
   * share an id are equal. Registration also skips duplicates by id.
   */
  public boolean equals(final Object o) {
    if (!(o instanceof AppianTimer)) {
      return false;
    } else {
      final AppianTimer other = (AppianTimer) o;
      return this.id.equals(other.id);
    }
  }

  public int hashCode() {
    return id.hashCode();
  }

  /**
   * Invoked each time the timer fires; does nothing by default.
   * 
   * @throws Exception
   */
  public void timeout() throws Exception {
    // Code placed in subclasses instances
  }

  /**
   * Runs on the sender's thread, not on the timer's thread. Overrides must therefore be safe to
   * run alongside timeout().
   */
  public void message(final Object message) {
    // Code placed in subclasses instances
  }

  /**
   * Only sets the flag and does not interrupt. A running timeout() or sleep finishes first, so the
   * thread can end up to one interval later.
   */
  public void cancel() {
    canceled = true;
  }

  public boolean isCanceled() {
    return canceled;
  }

}
