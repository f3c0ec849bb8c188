/*
 * Reports a wrong argument count and keeps the expected minimum, the maximum and the count found.
 * The static check methods compare an array's length with min and max and throw this exception,
 * worded by message. checkBackwardsCompatible differs from check only in skipping the test when
 * max is zero.
 */
package com.torneno.core.expr.exceptions;

/** Wrong number of arguments passed to a function or operator. */
public class ParameterCountException extends ParseException {
  private int min;
  private int max;
  private int found;

  public ParameterCountException(int min, int max, int found) {
    super(message(min, max, found));
    this.min = min;
    this.max = max;
    this.found = found;
  }

  public ParameterCountException(int min, int max, int found, Exception e) {
    super(message(min, max, found), e);
    this.min = min;
    this.max = max;
    this.found = found;
  }

  /**
   * Order matters: an exact-count mismatch is reported first, e.g. min=max=2 with found=3 gives
   * the "expected 2" text rather than "too many"; the last branch is reached only when found lies
   * inside the range.
   */
  private static String message(int min, int max, int found) {
    if (min == max && found != min) {
      return "Incorrect number of parameters for function; expected " + min + " parameters, but found " + found + " parameters.";
    } else if (found < min) {
      return "Too few parameters for function; expected at least " + min + " parameters, but found " + found + " parameters.";
    } else if (found > max) {
      return "Too many parameters for function; expected at most " + max + " parameters, but found " + found + " parameters.";
    } else {
      return "Incorrect number of parameters for function";
    }
  }

  public int getMinimumExpectedCount() {
    return min;
  }

  public int getMaximumExpectedCount() {
    return max;
  }

  public int getPassedCount() {
    return found;
  }

  public static void checkBackwardsCompatible(
      Object[] value,
      int min,
      int max) throws ParameterCountException {
    // Passing true lets a max of zero accept a non-null array of any length, including an empty
    // one.
    check(value, min, max, true);
  }

  public static void check(
      Object[] value,
      int min,
      int max) throws ParameterCountException {
    check(value, min, max, false);
  }

  private static void check(
      Object[] value,
      int min,
      int max,
      boolean ignoreMaxZero) throws ParameterCountException {
    // A null array gets a NullPointerException instead of a count exception.
    if (value == null) {
      throw new NullPointerException("A null parameter list has been passed.");
    }
    // a max of zero skips the check altogether when requested
    if (max == 0 && ignoreMaxZero) {
      return;
    }

    // Equal bounds need an exact length; otherwise the range is inclusive, e.g. min=1, max=3
    // accepts lengths 1 to 3 and rejects 0 and 4.
    if (min == max) {
      if (min != value.length) {
        throw new ParameterCountException(min, max, value.length);
      }
    } else {
      if (value.length < min) {
        throw new ParameterCountException(min, max, value.length);
      } else if (value.length > max) {
        throw new ParameterCountException(min, max, value.length);
      }
    }
  }
}
