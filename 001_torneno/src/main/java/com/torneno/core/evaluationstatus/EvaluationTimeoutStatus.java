package com.torneno.core.evaluationstatus;

public interface EvaluationTimeoutStatus {

  /**
   * -1 marks a disabled timeout. The defaults are in seconds, so 3600 is one hour.
   */
  int DISABLED_TIMEOUT = -1;

  int DEFAULT_INTERACTIVE_TIMEOUT_SECONDS = 10;

  int DEFAULT_NONINTERACTIVE_TIMEOUT_SECONDS = 30;

  int DEFAULT_MAX_LOG_THRESHOLD_SECONDS = 3600;

  int getSlowLogMessageSequence();

  /**
   * The configured timeout.
   */
  long getTimeoutSeconds();

  /**
   * How long the request has been running so far.
   */
  long getElapsedSeconds();
}
