package com.torneno.core.expr.fn.text;

import java.util.Locale;

/**
 * Case mapping for expression text. It does not depend on the locale of the user or of the
 * machine, so an expression upper-cases and compares text the same way everywhere.
 */
public final class ExpressionTextManipulation {

  private ExpressionTextManipulation() {
  }

  public static String toUpperCase(String text) {
    return text == null ? null : text.toUpperCase(Locale.ROOT);
  }

  public static String toLowerCase(String text) {
    return text == null ? null : text.toLowerCase(Locale.ROOT);
  }
}
