package com.torneno.core.timer;

/**
 * Common contract for the local and remote EJB views.
 */
public interface TimerSession {

  public static final String    TIMER_NAME                = "AppianTimer";

  /**
   * Creates a timer.
   */
  void createTimer();

  /**
   * Sends a message to a timer
   * @return boolean indicating whether the message was sent
   */
  boolean sendMessage(String identity, Object msg);
}
