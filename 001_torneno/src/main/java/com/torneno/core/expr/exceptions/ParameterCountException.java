package com.torneno.core.expr.exceptions;

@SuppressWarnings("serial")
public final class ParameterCountException extends ParseException {

  private final int min;
  private final int max;
  private final int found;

  public ParameterCountException(int min, int max, int found) {
    super(message(min, max, found));
    this.min = min;
    this.max = max;
    this.found = found;
  }

  public ParameterCountException(int min, int max, int found, Exception cause) {
    super(message(min, max, found), cause);
    this.min = min;
    this.max = max;
    this.found = found;
  }

  /**
   * Picks the most specific wording. With min 2, max 2 and found 3 it gives "expected 2
   * parameters, but found 3 parameters". The last line covers a found count that is within range.
   */
  private static String message(int min, int max, int found) {
    if (min == max && found != min) {
      return "Incorrect number of parameters for function; expected " + min + " parameters, but found " + found + " parameters.";
    }

    if (found < min) {
      return "Too few parameters for function; expected at least " + min + " parameters, but found " + found + " parameters.";
    }
    if (found > max) {
      return "Too many parameters for function; expected at most " + max + " parameters, but found " + found + " parameters.";
    }
    return "Incorrect number of parameters for function";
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

  /**
   * This is precisely the same as {@link #check(Object[], int, int)}
   * with the exception that passing max=0 will not cause an exception.
   *
   * @param value Parameter list.
   * @param min minimum number of parameters expected.
   * @param max maximum number of parameters expected.
   * @throws ParameterCountException The parameters do not
   *    correspond to the specifications passed.
   */
  public static void checkBackwardsCompatible(Object[] value, int min, int max) throws ParameterCountException {
    // With max 0 this returns without checking min either.
    check(value, min, max, true);
  }

  /**
   * Convenience method for checking the number of parameters passed to a function
   * in its implementation, for example:
   * <pre>
   *   public Object eval(Object[] value) throws ParameterCountException, EvaluationException {
   *     ParameterCountException.check(value, 1, 2);
   *   }
   * </pre>
   *
   * @param value Parameter list.
   * @param min minimum number of parameters expected.
   * @param max maximum number of parameters expected.
   * @throws ParameterCountException The parameters do not
   *    correspond to the specifications passed.
   * @throws NullPointerException <code>value</code> was <code>null</code>.
   */
  public static void check(Object[] value, int min, int max) throws ParameterCountException {
    check(value, min, max, false);
  }

  /**
   * @see #checkBackwardsCompatible(Object[], int, int)
   * @see #check(Object[], int, int)
   */
  @SuppressWarnings("null")
  private static void check(Object[] value, int min, int max, boolean ignoreMaxZero) throws ParameterCountException {
    // Null is rejected before the max-zero shortcut, so checkBackwardsCompatible also throws on
    // null.
    if (value == null) {
      throw new NullPointerException("A null parameter list has been passed.");
    }
    else if (max == 0 && ignoreMaxZero ) {
      // let it pass if only min has been specified
      return;
    }
    else if (min == max) {
      // Equal bounds demand an exact count: (1, 1) with no arguments throws.
      if (min != value.length) {
        throw new ParameterCountException(min, max, value.length);
      }
    }
    else {
      // Bounds are inclusive: min 1, max 3 accepts 1 to 3 parameters.
      if (value.length < min) {
        throw new ParameterCountException(min, max, value.length);
      }
      if (value.length > max) {
        throw new ParameterCountException(min, max, value.length);
      }
    }
  }

  @Override
  public boolean equals(Object obj) {
    return super.equals(obj);
  }

  @Override
  public int hashCode() {
    return super.hashCode();
  }
}
