package com.torneno.core.data;

import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.stat.GreatestCommonDenominator;
import com.torneno.core.expr.fn.stat.LeastCommonMultiple;
import com.torneno.core.expr.monitoring.IllegalStateMetric;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.core.util.PortableHashCodeBuilder;

import java.io.Serializable;

/**
 * Fractional number. Fraction can be positive, or negative.
 */
public final class Fraction extends java.lang.Number implements Comparable, CoreData, Cloneable, Serializable, Nullable {
  static final long serialVersionUID = 1L;

  /**
   * Both parts are Integer.MIN_VALUE. isNull is true when either part is, so
   * Fraction(Integer.MIN_VALUE, 1) is also null.
   */
  public static final Fraction NULL = new Fraction();

  private final int num;
  private final int den;

  public Fraction() {
    this(Integer.MIN_VALUE, Integer.MIN_VALUE);
  }

  public Fraction(int num, int den) {
    this.num = num;
    this.den = den;
  }

  public Fraction(int num) {
    this(num, 1);
  }

  @Override
  public boolean isNull() {
    return num == Integer.MIN_VALUE || den == Integer.MIN_VALUE;
  }

  @Override
  public Fraction clone() {
    try {
      return (Fraction) super.clone();
    } catch (CloneNotSupportedException e) {
      throw new InternalError(); // will never happen
    }
  }

  public int getNumerator() {
    return num;
  }

  public int getDenominator() {
    return den;
  }

  @Override
  public Object asParameter() {
    return new int[] { num, den };
  }

  /**
   * True if this fraction is a zero.
   */
  public boolean isZero() {
    // 0/0 does not count as zero.
    return num == 0 && den != 0;
  }

  @Override
  public double doubleValue() {
    try {
      // Double division by zero gives infinity or NaN rather than throwing. For example, 1/0 gives
      // Infinity and 0/0 gives NaN.
      return (double) num / (double) den;
    } catch (ArithmeticException ae) {
      return Double.POSITIVE_INFINITY;
    }
  }

  @Override
  public float floatValue() {
    return (float) doubleValue();
  }

  @Override
  public int intValue() {
    // Truncates toward zero: 7/2 gives 3 and -7/2 gives -3.
    return (int) doubleValue();
  }

  @Override
  public long longValue() {
    return (long) doubleValue();
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append(num);
    // Whole numbers print without a denominator. Otherwise U+2044 fraction slash separates the
    // parts, e.g. 3⁄4.
    if (den != 1) {
      sb.append('\u2044');
      sb.append(den);
    }
    return sb.toString();
  }

  @Override
  public int hashCode() {
    if (isNull()) {
      return new PortableHashCodeBuilder().append(Integer.MIN_VALUE).append(Integer.MIN_VALUE).hashCode();
    }
    return new PortableHashCodeBuilder().append(num).append(den).hashCode();
  }

  @Override
  public boolean equals(Object o) {
    // This method should not throw exception. Instead, it should catch
    // any incoming exception, observe the generic illegal state metric and return
    // false.
    try {
      if (o == null) {
        // Null compares equal to a null fraction.
        return isNull();
      }
      if (!(o instanceof Fraction)) {
        return false;
      }
      Fraction other = (Fraction) o;
      if (this.isNull()) {
        return other.isNull();
      }

      // Compares the raw parts, so 1/2 does not equal 2/4. This is consistent with hashCode,
      // although compareTo returns 0 for the same pair.
      if (num != other.num) {
        return false;
      }
      return den == other.den;
    } catch (Exception e) {
      EvaluationEnvironment.getExpressionsMonitor().getIllegalStatesMetricsObserver().observe(
          IllegalStateMetric.GENERIC_ILLEGAL_STATE,
          e,
          "Unexpected error in Fraction.equals");
      return false;
    }
  }

  @Override
  public int compareTo(Object o) {
    if (!(o instanceof Fraction)) {
      // Any non-fraction, including null, sorts below a fraction.
      return 1; // never equal
    }
    Fraction other = (Fraction) o;
    final double this_double = this.doubleValue();
    final double other_double = other.doubleValue();
    if (this_double > other_double) {
      return 1;
    }
    if (this_double < other_double) {
      return -1;
    }
    return 0;
  }

  /**
   * True when this fraction is proper, i.e. num<=den. Negative fractions are
   * always proper.
   *
   * @return if this fraction is proper
   */
  public boolean isProper() {
    return num <= den || (num > 0 && den < 0);
  }

  /**
   * Reduces the fraction to its lowest term. Common factors of numerator and
   * denominator are removed.
   *
   * @return reduced fraction
   */
  public Fraction reduce() {
    int n = num;
    int d = den;

    // When both parts are negative both signs are dropped. Any single sign left is then moved to
    // the numerator: -3/-6 gives 3/6 and then 1/2, and 4/-6 gives -2/3.
    boolean negate = n < 0 && d < 0;
    if (negate) {
      n = -n;
      d = -d;
    }

    negate = false;
    if (n < 0) {
      n = -n;
      negate = true;
    } else if (d < 0) {
      d = -d;
      negate = true;
    }

    int mul = GreatestCommonDenominator.gcdnn(n, d);
    n /= mul;
    d /= mul;
    if (negate) {
      n = -n;
    }
    return new Fraction(n, d);
  }

  public Fraction percentage() {
    return new Fraction(num, den * 100).reduce();
  }

  /**
   * Sums a fraction with another fraction.
   *
   * @param y another fraction
   * @return <code>this + y</code>
   */
  public Fraction add(Fraction y) throws ScriptException {
    int nx = this.num;
    int dx = this.den;
    int ny = y.num;
    int dy = y.den;

    // Bring fractions to common denominator...
    if (dx != dy) {
      // Example: for 1/4 + 1/6, lcm is 12, giving 3/12 + 2/12 = 5/12. The products nx * mult and
      // ny * mult can overflow int before the division.
      int mult = LeastCommonMultiple.lcm(dx, dy);
      nx = nx * mult / dx;
      dx = mult;
      ny = ny * mult / dy;
    }

    return new Fraction(nx + ny, dx).reduce();
  }

  /**
   * Subtracts a fraction from another fraction.
   *
   * @param y another fraction
   * @return <code>this - y</code>
   */
  public Fraction sub(Fraction y) throws ScriptException {
    int nx = this.num;
    int dx = this.den;
    int ny = y.num;
    int dy = y.den;

    // Bring fractions to common denominator...
    if (dx != dy) {
      int mult = LeastCommonMultiple.lcm(dx, dy);
      nx = nx * mult / dx;
      dx = mult;
      ny = ny * mult / dy;
    }

    return new Fraction(nx - ny, dx).reduce();
  }

  /**
   * Multiplies a fraction with another fraction.
   *
   * @param y another fraction
   * @return <code>this * y</code>
   */
  public Fraction mul(Fraction y) {
    // Products are not reduced first, so large parts can overflow int.
    return new Fraction(this.num * y.num, this.den * y.den).reduce();
  }

  /**
   * Divides a fraction by another fraction.
   *
   * @param y another fraction
   * @return <code>this / y</code>
   */
  public Fraction div(Fraction y) {
    // Dividing by a zero fraction gives a denominator of 0.
    return new Fraction(this.num * y.den, this.den * y.num).reduce();
  }

  /**
   * Parameterize an internal power operator. The fraction is raised to a power.
   *
   * @param y fractional power
   * @return <code>this^y</code>
   */
  public Fraction pow(double y) {
    // Fraction = (n/d)^y = (n^y/d^y)
    int n = (int) Math.round(Math.pow(this.num, y));
    // Each part is rounded on its own, so non-integer powers are approximations: (1/4)^0.5 gives
    // 1/2, but (1/2)^0.5 gives 1/1.
    int d = (int) Math.round(Math.pow(this.den, y));

    return new Fraction(n, d).reduce();
  }
}
