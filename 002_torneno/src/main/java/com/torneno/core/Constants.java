/*
 * Shared constants: null markers for int and double values, display text for special values, time
 * unit lengths in milliseconds, year bounds, the GMT zone, the UTF-8 charset and formatting
 * punctuation.
 */
package com.torneno.core;

import java.nio.charset.Charset;
import java.util.TimeZone;

public interface Constants {
  public static final boolean BACKWARD_BUG_COMPATIBLE = true;
  public static final int MAX = 500;
  public static final int DATAMAX = 500;
  public static final String STRING_TRUE = String.valueOf(Boolean.TRUE);
  public static final String STRING_FALSE = String.valueOf(Boolean.FALSE);
  /**
   * Because BACKWARD_BUG_COMPATIBLE is true, the first branch is the one taken, not "null".
   */
  public static final String NULLTEXT = (BACKWARD_BUG_COMPATIBLE ? "" : "null");
  public static final String INFINITY = "\u221E";
  public static final String NINFINITY = "-\u221E";
  public static final String FRACTION_BAR = "\u2044";
  public static final String INVALID = "invalid";
  public static final int INTEGER_INFINITY = Integer.MAX_VALUE;
  /**
   * This equals Integer.MIN_VALUE + 1, so negative infinity stays distinct from INTEGER_NULL.
   */
  public static final int INTEGER_NINFINITY = -Integer.MAX_VALUE;
  public static final int INTEGER_NULL = Integer.MIN_VALUE;
  public static final Integer INTEGER_NULL_OBJECT = Integer.valueOf(Integer.MIN_VALUE);
  /**
   * NaN never equals itself, so this marker has to be tested with Double.isNaN, not with ==.
   */
  public static final double DOUBLE_NULL = Double.NaN;
  public static final Integer BOOLEAN_TRUE = Integer.valueOf(1);
  public static final Integer BOOLEAN_FALSE = Integer.valueOf(0);
  public static final String NA = "N/A";
  public static final String NEGATIVE_NA = "-N/A";

  public static final int SECS_PER_DAY = 86400;
  public static final int MINS_PER_DAY = 1440;
  public static final int MILLIS_PER_SECOND = 1000;
  /**
   * SECOND, MINUTE, HOUR and DAY are in milliseconds: DAY = 24 * 60 * 60 * 1000 = 86400000, which
   * still fits in an int.
   */
  public static final int SECOND = MILLIS_PER_SECOND * 1;
  public static final int SECONDS_PER_MINUTE = 60;
  public static final int MINUTE = 60 * SECOND;
  public static final int MINUTES_PER_HOUR = 60;
  public static final int HOUR = 60 * MINUTE;
  public static final int HOURS_PER_DAY = 24;
  public static final int DAY = 24 * HOUR;
  public static final int MIDNIGHT = 0 * HOUR;     // midnight

  /**
   * Multiplying a natural logarithm by LOG10E or LOG2E converts it to base 10 or base 2.
   */
  public static final double LOG10E = 0.4342944819032518;
  public static final double LOG2E = 1.4426950408889634;

  public static final int MINIMUM_YEAR = 1000;
  public static final int MAXIMUM_YEAR = 9999;
  public static final TimeZone GMT = TimeZone.getTimeZone("GMT");
  public static final TimeZone DEFAULT_TZ_ID = GMT;

  public static final Charset UTF8 = Charset.forName("UTF-8");

  public final static int MAXIMUM_ENUM = 1000000; // maximum number of enumeration values

  /**
   * 0x00010000 is 65536 characters.
   */
  public static final int MAX_PAD = 0x00010000;   // max length of a pad string
  public static final String NL="\n",CR="\r",CRNL="\r\n",NLNL="\n\n";
  public static final String EOQ = "<<<===>>>";

  public static final String QUESTION_MARKER = ".";
  public static final String OPEN = "[";
  public static final String CLOSE = "]";
  public static final String SEPARATOR = ", ";
  public static final String RELATION = "=";
}
