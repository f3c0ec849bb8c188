package com.torneno.core.expr.monitoring;

/**
 * Singleton provider of a {@link KeyInternMetricsObserver}. The returned instance delegates every
 * call to the observer set through {@link #configure(KeyInternMetricsObserver)}, so the
 * implementation can be swapped out after callers have obtained it.
 */
public abstract class KeyInternMetricsObserverProvider {

  /**
   * The class is abstract and its constructor is private, so it is never instantiated; only its
   * static members are used.
   */
  private KeyInternMetricsObserverProvider() {};

  /**
   * Each method reads dynamicInstance at call time, so references taken from get() follow later
   * configure() calls. The delegate's own return value is passed back, so a chained call binds to
   * the delegate current at that moment.
   */
  private static final KeyInternMetricsObserver STATIC_INSTANCE = new KeyInternMetricsObserver() {

    /**
     * The number of entries in the map
     */
    @Override
    public KeyInternMetricsObserver setMapEntryCount(int entries) {
      return dynamicInstance.setMapEntryCount(entries);
    }

    @Override
    public KeyInternMetricsObserver incrementRequestCounter() {
      return dynamicInstance.incrementRequestCounter();
    }

    @Override
    public KeyInternMetricsObserver incrementHitCounter() {
      return dynamicInstance.incrementHitCounter();
    }

    @Override
    public KeyInternMetricsObserver incrementMissCounter() {
      return dynamicInstance.incrementMissCounter();
    }

    @Override
    public KeyInternMetricsObserver incrementUpdateCounter() {
      return dynamicInstance.incrementUpdateCounter();
    }

    @Override
    public KeyInternMetricsObserver incrementCleanupCounter() {
      return dynamicInstance.incrementCleanupCounter();
    }

    @Override
    public KeyInternMetricsObserver observeDurationMillis(long millis) {
      return dynamicInstance.observeDurationMillis(millis);
    }
    
  };

  /**
   * Until configure() is called, every forwarded call is a no-op.
   */
  private static KeyInternMetricsObserver dynamicInstance = new KeyInternMetricsObserver() {};

  public static KeyInternMetricsObserver get() {
    return STATIC_INSTANCE;
  }

  /**
   * Passing null would make every forwarded call throw NullPointerException.
   */
  public static void configure(KeyInternMetricsObserver instance) {
    dynamicInstance = instance;
  }

}
