package com.torneno.core.data;

import com.torneno.core.expr.monitoring.IllegalStateMetric;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.core.type.string.CastDouble;
import com.torneno.core.util.PortableHashCodeBuilder;

import java.io.Serializable;

/**
 * Complex is a data type that represents a complex number. It is based off of
 * Double.
 */
public final class Complex extends Number implements Comparable, CoreData,
    Cloneable, Serializable, Nullable {

  /**
   * Either part being NaN makes the value null; NULL uses NaN for both parts.
   */
  static final long serialVersionUID = 1L;

  public static final String IMAGINARY_SYMBOL = "i";

  public static final Complex NULL = new Complex();

  private final double real;
  private final double imaginary;

  public Complex() {
    this(Double.NaN, Double.NaN);
  }

  /**
   * Constructs a Complex with the values of the real and imaginary parts
   * specified.
   *
   * @param r
   *          the real part of this Complex
   * @param j
   *          the imaginary part of this Complex
   */
  public Complex(double r, double j) {
    real = r;
    imaginary = j;
  }

  /**
   * Constructs a Complex with only the real part specified. No imaginary part
   * implies the complex number is real.
   *
   * @param r
   *          the complex number's real part
   */
  public Complex(double r) {
    this(r, 0);
  }

  @Override
  public boolean isNull() {
    // One NaN part is enough, so new Complex(1, Double.NaN) is null.
    return Double.isNaN(real) || Double.isNaN(imaginary);
  }

  public double getReal() {
    return this.real;
  }

  public double getImaginary() {
    return this.imaginary;
  }

  @Override
  public Object asParameter() {
    return new double[] { this.real, this.imaginary };
  }

  /**
   * Creates and returns a copy of this {@code Complex}.
   */
  @Override
  public Complex clone() {
    try {
      return (Complex) super.clone();
    } catch (CloneNotSupportedException e) {
      // Complex implements Cloneable, so this exception is never thrown by super.clone().
      throw new InternalError();
    }
  }

  /**
   * Returns a string representation of this complex.
   *
   * @return a string representation.
   */
  @Override
  public String toString() {

    double j = imaginary;
    double r = real;
    // -0.0 == 0 is true, so the assignment turns negative zero into positive zero before printing.
    if (r == 0) { // remove negative zeroes
      r = 0;
    }
    if (j == 0) {
      j = 0;
    }
    final String realString = CastDouble.toString(r);
    final String imaginaryString = CastDouble.toString(j);

    // Relies on CastDouble putting a leading "-" on negative values.
    if (imaginaryString.startsWith("-")) {
      // Negative sign already included
      return realString + imaginaryString + IMAGINARY_SYMBOL;
    }
    // The plus sign is necessary since it shows the real part and imaginary
    // parts are added.
    return realString + "+" + imaginaryString + IMAGINARY_SYMBOL;
  }

  /**
   * Checks to see if this complex number is equal to zero
   *
   * @return true is this complex number is equal to zero, false otherwise
   */
  public boolean isZero() {

    return this.real == 0 && this.imaginary == 0;
  }

  /**
   * Returns the complex modulus or magnitude
   *
   */
  public double abs() {
    double r = real;
    double j = imaginary;
    double rabs = Math.abs(r);
    double jabs = Math.abs(j);

    // Scaling by the larger part avoids overflow in squaring. For 3+4i: 4 * sqrt(1 + (3/4)^2) = 4
    // * 1.25 = 5.
    if (rabs < jabs) {
      // abs(real) < abs(imaginary)
      return jabs * Math.sqrt(1 + Math.pow(real / imaginary, 2));
    }
    if (rabs == 0) {
      // both parts are zero
      return 0;
    }
    return rabs * Math.sqrt(1 + Math.pow(imaginary / real, 2));
  }

  /**
   * Returns the complex argument
   *
   */
  public double argument() {
    return Math.atan2(imaginary, real);
  }

  /**
   * Returns the complex conjugate
   *
   */
  public Complex conjugate() {
    return new Complex(real, -imaginary);
  }

  /**
   * Return the percentage of the complex number
   *
   */
  public Complex percentage() {
    // Both parts are divided, so 50+20i gives 0.5+0.2i.
    return new Complex(real / 100.0, imaginary / 100.0);
  }

  /**
   * Returns the complex cos
   *
   */
  public Complex cos() {
    // cos(a+bi) = cos a cosh b - i sin a sinh b.
    return new Complex(Math.cos(real) * Math.cosh(imaginary), -(Math.sin(real)
        * Math.sinh(imaginary)));
  }

  /**
   * Returns the complex ex
   *
   */
  public Complex exp() {
    // e^(a+bi) = e^a (cos b + i sin b).
    return new Complex(Math.exp(real) * Math.cos(imaginary), Math.exp(real)
        * Math.sin(imaginary));
  }

  /**
   * Returns the complex ln
   *
   */
  public Complex ln() {
    double r0 = Math.log(Math.sqrt(Math.pow(real, 2) + Math.pow(imaginary, 2)));
    double j0 = Math.atan2(imaginary, real);
    return new Complex(r0, j0);
  }

  /**
   * Returns the complex log10
   *
   */
  public Complex log10() {
    final double r0 = Math.log(Math.sqrt(Math.pow(real, 2) + Math.pow(imaginary, 2)));
    final double j0 = Math.atan2(imaginary, real);
    return new Complex(0.4342944819032518 * r0, 0.4342944819032518 * j0);
  }

  /**
   * Returns the complex log2
   *
   */
  public Complex log2() {
    final double r0 = Math.log(Math.sqrt(Math.pow(real, 2) + Math.pow(imaginary, 2)));
    final double j0 = Math.atan2(imaginary, real);
    return new Complex(1.4426950408889634 * r0, 1.4426950408889634 * j0);
  }

  /**
   * Returns the complex sin
   *
   */
  public Complex sin() {
    // sin(a+bi) = sin a cosh b + i cos a sinh b.
    return new Complex(Math.sin(real) * Math.cosh(imaginary), Math.cos(real)
        * Math.sinh(imaginary));
  }

  /**
   * Returns the complex sqrt
   *
   */
  public Complex sqrt() {
    final double r = Math.sqrt(Math.pow(real, 2) + Math.pow(imaginary, 2));
    // The half-angle form: the larger part is sqrt((r + |real|) / 2) and the other is the
    // imaginary part over twice it, so a negative real number has a real part of exactly 0
    // (sqrt(-4) is 0+2i), where rsqrt * cos(th / 2) would leave a rounding remainder.
    final double t = Math.sqrt((r + Math.abs(real)) / 2);
    final double other = t == 0 ? 0 : Math.abs(imaginary) / (2 * t);
    return real >= 0 ? new Complex(t, Math.copySign(other, imaginary)) : new Complex(other, Math.copySign(t, imaginary));
  }

  /**
   * Return the complex sum of this complex number with another complex number.
   *
   * @param y
   *          the second complex number
   * @return the complex sum of this complex number with another complex number.
   */
  public Complex add(Complex y) {
    double r = real + y.real;
    double j = imaginary + y.imaginary;
    return new Complex(r, j);
  }

  /**
   * Return the complex difference of this complex number with another complex
   * number.
   *
   * @param y
   *          the second complex number
   * @return the complex difference of this complex number with another complex
   *         number.
   */
  public Complex sub(Complex y) {
    double r = real - y.real;
    double j = imaginary - y.imaginary;
    return new Complex(r, j);
  }

  /**
   * Return the complex product of this complex number with another complex
   * number.
   *
   * @param y
   *          the second complex number
   * @return the complex product of this complex number with another complex
   *         number.
   */
  public Complex mul(Complex y) {
    // (a+bi)(c+di) = (ac - bd) + (ad + bc)i. For example (1+2i)(3+4i) = -5+10i.
    double r = real * y.real - imaginary * y.imaginary;
    double j = real * y.imaginary + imaginary * y.real;
    return new Complex(r, j);
  }

  /**
   * Return the complex division of this complex number by denominator.
   *
   * @param denominator
   *          the second complex number
   * @return the complex division of this complex number by denominator.
   */
  public Complex div(Complex denominator) {
    final double a = real;
    final double b = imaginary;
    final double c = denominator.real;
    final double d = denominator.imaginary;
    double den, r, j, cabs, dabs, dc, cd;
    cabs = Math.abs(c);
    dabs = Math.abs(d);
    // Dividing by the larger of |c| and |d| keeps the ratio at most 1 and avoids squaring c and d.
    // For (1+2i)/(3+4i): cd = 0.75, den = 6.25, giving 0.44+0.08i. A zero divisor gives NaN parts,
    // which isNull reports as null.
    if (cabs < dabs) {
      // abs(real) < abs(imaginary)
      cd = c / d;
      den = c * cd + d;
      r = (a * cd + b) / den;
      j = (b * cd - a) / den;
    } else {
      dc = d / c;
      den = c + d * dc;
      r = (a + b * dc) / den;
      j = (b - a * dc) / den;
    }
    return new Complex(r, j);
  }

  /**
   * Return the complex number raised to a power.
   *
   * @param n
   *          The number by which to raise the base complex number
   * @return this complex number raised to the power n.
   */
  public Complex pow(double n) {
    final double r = Math.sqrt(Math.pow(real, 2) + Math.pow(imaginary, 2));
    final double th = Math.atan2(imaginary, real);

    final double pow = Math.pow(r, n);
    final double rr = pow * Math.cos(n * th);
    final double jj = pow * Math.sin(n * th);

    return new Complex(rr, jj);
  }

  /**
   * tests if one Complex number is equal to the other
   *
   * @param y
   *          the second Complex number.
   * @return true if this is equal to y
   */
  public boolean eq(Complex y) {
    if (y == null) {
      return false;
    }
    // Uses ==, so NaN parts never match and 0.0 matches -0.0. equals compares bit patterns and
    // gives the opposite result in both cases.
    return real == y.real && imaginary == y.imaginary;
  }

  /**
   * tests if one Complex number is not equal to the other
   *
   * @param y
   *          the second Complex number.
   * @return true if this is not equal to y
   */
  public boolean ne(Complex y) {
    return !this.eq(y);
  }

  /**
   * tests if one Complex number is less than the other
   *
   * @param y
   *          the second Complex number.
   * @return true if this is less than y
   */
  public boolean lt(Complex y) {
    // Orders by magnitude only, so 1 and i are neither less nor greater than each other.
    return abs() < y.abs();
  }

  /**
   * tests if one Complex number is less than or equal to the other
   *
   * @param y
   *          the second Complex number.
   * @return true if this is less than or equal to y
   */
  public boolean le(Complex y) {
    return abs() <= y.abs();
  }

  /**
   * tests if one Complex number is greater than the other
   *
   * @param y
   *          the second Complex number.
   * @return true if this is greater than y
   */
  public boolean gt(Complex y) {
    return abs() > y.abs();
  }

  /**
   * tests if one Complex number is greater than or equal to the other
   *
   * @param y
   *          the second Complex number.
   * @return true if this is greater than or equal to y
   */
  public boolean ge(Complex y) {
    return abs() >= y.abs();
  }

  @Override
  public double doubleValue() {
    // The imaginary part is dropped; the same holds for the other Number conversions.
    return real;
  }

  @Override
  public float floatValue() {
    return (float) real;
  }

  @Override
  public int intValue() {
    return (int) real;
  }

  @Override
  public long longValue() {
    return (long) real;
  }

  @Override
  public int hashCode() {
    return new PortableHashCodeBuilder()
                    .append(real)
                    .append(imaginary)
                    .hashCode();
  }

  @Override
  public boolean equals(Object o) {
    try {
      if (!(o instanceof Complex)) {
        return false;
      }
      Complex other = (Complex) o;
      if (Double.doubleToLongBits(real) != Double.doubleToLongBits(other.real)) {
        return false;
      }
      if (Double.doubleToLongBits(imaginary) != Double
          .doubleToLongBits(other.imaginary)) {
        return false;
      }
      return true;
    } catch (Exception e) {
      EvaluationEnvironment.getExpressionsMonitor().getIllegalStatesMetricsObserver()
              .observe(IllegalStateMetric.GENERIC_ILLEGAL_STATE, e, "Unexpected error in Complex.equals");
      return false;
    }
  }

  @Override
  public int compareTo(Object o) {
    if (equals(o)) {
      return 0;
    } else if (o instanceof Complex) {
      final Complex other = (Complex) o;
      // Compare on abs value
      final double this_abs = this.abs();
      final double other_abs = other.abs();

      // Unequal values of equal magnitude, such as 1 and -1, compare as 0.
      return this_abs > other_abs ? 1 : this_abs < other_abs ? -1 : 0;
    } else {
      // Anything that is not a Complex, null included, sorts below this value.
      return 1;
    }
  }

}
