package com.torneno.core.expr.signal.logging;

/**
 * Class that replaces Strings longer than 33 characters with an ellipsis for signal logging.
 * 
 */
public final class Abbreviator {
  
  private static final int MAX_LENGTH = 33;
  
  private static final String ELLIPSIS = "\u2026";

  private Abbreviator() {}
  
  public static String abbreviate(Object object) {
    return object == null ? "null" : fitIntoMaxLength(object.toString());
  }

  private static String fitIntoMaxLength(String string) {
    // A string longer than 33 characters is replaced whole by ELLIPSIS, not truncated; exactly 33
    // characters is kept.
    return string.length() > MAX_LENGTH ? ELLIPSIS : string;
  }
}
