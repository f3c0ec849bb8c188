/*
 * Writes AE debug traces through one logger and only when that logger's debug level is on. Each
 * message is prefixed with the script context's effective username, and its arguments fill the
 * message's SLF4J placeholders. The overloads differ only in how many arguments they pass on.
 */
package com.torneno.support;

import com.torneno.core.expr.AppianScriptContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * These methods are used to control tracing of debug messages from AE code.
 */
public final class AeTraceDebugger {
  private AeTraceDebugger() {
    // disallow instantiation of this class
  }

  /**
   * The logger name is a literal rather than the class object, so tracing is switched on by
   * setting debug level for this exact name.
   */
  private static final Logger LOG =
          LoggerFactory.getLogger("com.torneno.support.AeTraceDebugger");

  /**
   * Callers can check this before building costly arguments, because the level test inside each
   * trace method happens only after those arguments are evaluated.
   */
  public static boolean isAeTraceEnabled() {
    return LOG.isDebugEnabled();
  }

  public static void traceAeDebug(final AppianScriptContext sc,
                                  final String message,
                                  final Object argument) {
    // The guard skips building the prefixed message string and the username lookup when debug is
    // off.
    if (LOG.isDebugEnabled()) {
      LOG.debug("context: [" + sc.getEffectiveUsername() + "] " + message, argument);
    }
  }

  public static void traceAeDebug(final AppianScriptContext sc,
                                  final String message,
                                  final Object arg1,
                                  final Object arg2) {
    if (LOG.isDebugEnabled()) {
      LOG.debug("context: [" + sc.getEffectiveUsername() + "] " + message, arg1, arg2);
    }
  }

  public static void traceAeDebug(final AppianScriptContext sc,
                                  final String message,
                                  final Object arg1,
                                  final Object arg2,
                                  final Object arg3) {
    if (LOG.isDebugEnabled()) {
      LOG.debug("context: [" + sc.getEffectiveUsername() + "] " + message, arg1, arg2, arg3);
    }
  }

  public static void traceAeDebug(final AppianScriptContext sc,
                                  final String message,
                                  final Object arg1,
                                  final Object arg2,
                                  final Object arg3,
                                  final Object arg4) {
    if (LOG.isDebugEnabled()) {
      LOG.debug("context: [" + sc.getEffectiveUsername() + "] " + message, arg1, arg2, arg3, arg4);
    }
  }

  public static void traceAeDebug(final AppianScriptContext sc,
                                  final String message,
                                  final Object... args) {
    if (LOG.isDebugEnabled()) {
      // The array is passed as SLF4J's varargs, so it takes any number of arguments.
      LOG.debug("context: [" + sc.getEffectiveUsername() + "] " + message, args);
    }
  }
}
