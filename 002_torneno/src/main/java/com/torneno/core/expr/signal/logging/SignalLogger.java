/*
 * Wraps a log4j Logger for signal tracing. Debug and info calls run String.format only after
 * checking that the level is enabled, so disabled logging costs no formatting. The logPropagation
 * and logEvaluation methods put a "PROP" or "EVAL" tag before each message. Their signal variants
 * also print the signal, then a newline and a fixed indent before the message.
 */
package com.torneno.core.expr.signal.logging;

import com.torneno.core.expr.signal.Signal;

import org.apache.log4j.Logger;

/**
 * A wrapper around Logger that makes signal output contained within a pre-defined indentation, and provides a reusable and
 * consistent method that returns whether or not tracing like DEBUG is on.
 * 
 */
public final class SignalLogger {
  
  /**
   * Padding put at the start of the message line, after the newline that follows the prefix and
   * signal, so that message text lines up in the log.
   */
  private static final String INDENT_39_SPACES = "                                      ";
  
  private final Logger logger;
  
  public static SignalLogger getLogger(Class<?> loggedClass) {
    return new SignalLogger(Logger.getLogger(loggedClass));
  }
  
  private SignalLogger(Logger logger) {
    this.logger = logger;
  }
  
  public void debug(String format, Object... args) {
    // Checking the level first avoids building the formatted string when debug output is off.
    if (logger.isDebugEnabled()) {
      logger.debug(String.format(format, args));
    }
  }

  public void info(String format, Object... args) {
    if (logger.isInfoEnabled()) {
      logger.info(String.format(format, args));
    }
  }

  private void debugWithPrefix(String prefix, String format, Object... args) {
    if (logger.isDebugEnabled()) {
      String masterFormat = "%s %s";
      logger.debug(String.format(masterFormat, prefix, String.format(format, args)));
    }
  }

  private void debugWithPrefix(String prefix, Signal signal, String format, Object... args) {
    if (logger.isDebugEnabled()) {
      // For example, logPropagation(sig, "changed=%s", true) logs "PROP <sig.toString()>:" and
      // then, on the next line, the indent followed by "changed=true".
      String masterFormat = "%s %s:\n%s%s";
      logger.debug(String.format(masterFormat, prefix, signal, INDENT_39_SPACES, String.format(format, args)));
    }
  }

  public void error(String message, Exception cause) {
	logger.error(message, cause);
  }

  public void logPropagation(Signal signal, String format, Object... args) {
      debugWithPrefix("PROP", signal, format, args);
  }

  public void logPropagation(String format, Object... args) {
      debugWithPrefix("PROP", format, args);
  }

  public void logEvaluation(Signal signal, String format, Object... args) {
      debugWithPrefix("EVAL", signal, format, args);
  }

  public void logEvaluation(String format, Object... args) {
      debugWithPrefix("EVAL", format, args);
  }
  
  public boolean isTraceEnabled() {
    return logger.isTraceEnabled();
  }

  public void trace(String title) {
    logger.trace(title);
  }

  public void warn(String format) {
    logger.warn(format);
  }
  
  public void error(String string) {
    logger.error(string);
  }

  /**
   * @return true if we should do bookkeeping concerning evaluations like attaching metrics and logging durations.
   * False otherwise.
   */
  public boolean isEvaluationLoggingEnabled() {
    // This uses the same debug-level gate as logPropagation and logEvaluation, so the extra
    // evaluation bookkeeping is on exactly when those traces would print.
    return logger.isDebugEnabled();
  }
}
