/*
 * Represents a complex number as two doubles, with NaN in either part marking a null value, and
 * provides arithmetic, elementary functions and formatting. There are two kinds of equality: eq
 * compares the parts with ==, while equals and hashCode go through commons-lang builders. The
 * ordering methods compare by modulus only. The Number conversions return the real part and drop
 * the imaginary one.
 */
package com.torneno.core.data;

import com.torneno.core.Constants;
import com.torneno.core.type.string.CastDouble;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public final class Complex extends Number implements Comparable, CoreData, Cloneable, Serializable, Nullable, Constants {
  static final long serialVersionUID = 1;
  public static final String IMAGINARY_SYMBOL = "i";
  private final double real;
  private final double imaginary;

  /**
   * The no-argument form builds the null value, since isNull checks for NaN.
   */
  public Complex() { this(Double.NaN, Double.NaN); }

  public Complex(double real, double imaginary) {
    this.real = real;
    this.imaginary = imaginary;
  }

  public Complex(double real) { this(real, 0); }

  public strictfp boolean isNull() {
    return Double.isNaN(real) || Double.isNaN(imaginary);
  }

  public strictfp double getReal() { return real; }

  public strictfp double getImaginary() { return imaginary; }

  public strictfp Object asParameter() {
    return new double[]{real, imaginary};
  }

  public strictfp Complex clone() {
    // The class implements Cloneable, so Object.clone succeeds and the catch is not reached in
    // practice.
    try {
      return (Complex) super.clone();
    } catch (CloneNotSupportedException e) {
      throw new InternalError();
    }
  }

  public strictfp String toString() {
    double j = imaginary, r = real;
    // Normalize negative zero to positive zero
    if (r == 0.0) r = 0.0;
    // The == 0.0 tests also match -0.0, so zero parts of either sign are formatted as positive
    // zero.
    if (j == 0.0) j = 0.0;
    String realString = CastDouble.toString(Double.valueOf(r));
    String imaginaryString = CastDouble.toString(Double.valueOf(j));
    // A negative imaginary string already carries its own sign, so '+' is inserted only otherwise,
    // and 3-2i joins the real string directly to the '-2' string.
    if (imaginaryString.startsWith("-"))
      return realString + imaginaryString + "i";
    else
      return realString + "+" + imaginaryString + "i";
  }

  public strictfp boolean isZero() {
    return (real == 0.0) && (imaginary == 0.0);
  }

  public strictfp double abs() {
    double rabs = Math.abs(real);
    double jabs = Math.abs(imaginary);
    // Divides by the larger component so the squared ratio stays at most 1, which avoids overflow
    // when squaring. For 3+4i this gives 4*sqrt(1+0.5625) = 5.
    if (rabs < jabs) {
      return (jabs *  Math.sqrt(1+Math.pow(real/imaginary, 2)));
    } else if (rabs == 0.0) {
      return 0.0;
    } else {
      return (rabs*Math.sqrt(1+Math.pow(imaginary/real, 2)));
    }
  }

  public strictfp double argument() {
    return Math.atan2(imaginary, real);
  }

  public strictfp Complex conjugate() {
    return new Complex(real, -imaginary);
  }

  public strictfp Complex percentage() {
    return new Complex(real / 100.0, imaginary / 100.0);
  }

  public strictfp Complex cos() {
    return new Complex(Math.cos(real) * Math.cosh(imaginary), -(Math.sin(real) * Math.sinh(imaginary)));
  }

  public strictfp Complex exp() {
    return new Complex(Math.exp(real) * Math.cos(imaginary), Math.exp(real) * Math.sin(imaginary));
  }

  public strictfp Complex ln() {
    // The real part is the natural log of the modulus, and the imaginary part is the principal
    // argument from atan2.
    final double r0 = Math.log(Math.sqrt(Math.pow(real, 2) + Math.pow(imaginary, 2)));
    final double j0 = Math.atan2(imaginary, real);
    return new Complex(r0, j0);
  }

  /**
   * Both this and log2 scale the natural-log result by a fixed factor.
   */
  public strictfp Complex log10() { return new Complex(.4342944819032518 * (Math.log(Math.sqrt(Math.pow(real, 2) + Math.pow(imaginary, 2)))), .4342944819032518 * (Math.atan2(imaginary, real))); }

  public strictfp Complex log2() { return new Complex(1.4426950408889634 * (Math.log(Math.sqrt(Math.pow(real, 2) + Math.pow(imaginary, 2)))), 1.4426950408889634 * (Math.atan2(imaginary, real))); }

  public strictfp Complex sin() {
    return new Complex(Math.sin(real) * Math.cosh(imaginary), Math.cos(real) * Math.sinh(imaginary));
  }

  /**
   * Takes the root of the modulus and halves the angle, giving the principal root; sqrt(-4) yields
   * about 0+2i.
   */
  public strictfp Complex sqrt() {
    double r = Math.sqrt(Math.pow(real, 2) + Math.pow(imaginary, 2));
    double th = Math.atan2(imaginary, real);

    double rsqrt = Math.sqrt(r);

    double rr = rsqrt * Math.cos(th / 2);
    double jj = rsqrt * Math.sin(th / 2);

    return new Complex(rr, jj);
  }

  public strictfp Complex add(Complex y) {
    double r = real + y.real;
    double j = imaginary + y.imaginary;
    return new Complex(r, j);
  }

  public strictfp Complex sub(Complex y) {
    double r = real - y.real;
    double j = imaginary - y.imaginary;
    return new Complex(r, j);
  }

  public strictfp Complex mul(Complex y) {
    double r = real * y.real - imaginary * y.imaginary;
    double j = real * y.imaginary + imaginary * y.real;
    return new Complex(r, j);
  }

  public strictfp Complex div(Complex denominator) {
    final double a = real, b = imaginary, c = denominator.real, d = denominator.imaginary;
    final double cabs = Math.abs(c), dabs = Math.abs(d);
    // Divides through by whichever denominator part is larger in magnitude, keeping the ratio at
    // most 1. For (1+2i)/(3+4i): cd = 0.75, den = 6.25, result 0.44+0.08i. A zero denominator
    // produces NaN parts, which isNull then reports.
    if (cabs < dabs) {
      final double cd = c / d;
      final double den = c * cd + d;
      return new Complex((a * cd + b) / den, (b * cd - a) / den);
    } else {
      final double dc = d / c;
      final double den = c + d * dc;
      return new Complex((a + b * dc) / den, (b - a * dc) / den);
    }
  }

  /**
   * Raises the modulus to the power n and multiplies the angle by n.
   */
  public strictfp Complex pow(double n) {
    double r = Math.sqrt(Math.pow(real, 2) + Math.pow(imaginary, 2));
    double th = Math.atan2(imaginary, real);

    double rr = Math.pow(r, n) * Math.cos(n * th);
    double jj = Math.pow(r, n) * Math.sin(n * th);

    return new Complex(rr, jj);
  }

  /**
   * Uses ==, so any NaN part makes two values unequal, and 0.0 matches -0.0.
   */
  public strictfp boolean eq(Complex y) {
    if (y == null) return false;
    return (real == y.real && imaginary == y.imaginary);
  }

  public strictfp boolean ne(Complex y) { return !eq(y); }

  /**
   * These orderings compare modulus only, so 3+4i and 5 are neither less nor greater than each
   * other; any NaN makes all four false.
   */
  public strictfp boolean lt(Complex y) { return abs() < y.abs(); }

  public strictfp boolean le(Complex y) { return abs() <= y.abs(); }

  public strictfp boolean gt(Complex y) { return abs() > y.abs(); }

  public strictfp boolean ge(Complex y) { return abs() >= y.abs(); }

  /**
   * Only the real part is kept. intValue and longValue truncate, and NaN becomes 0.
   */
  public strictfp double doubleValue() { return real; }

  public strictfp float floatValue() { return (float) real; }

  public strictfp int intValue() { return (int) real; }

  public strictfp long longValue() { return (long) real; }

  public strictfp int hashCode() {
    return new HashCodeBuilder().append(real).append(imaginary).toHashCode();
  }

  /**
   * EqualsBuilder compares doubles by their bit patterns, so unlike eq, two null values are equal
   * and 0.0 differs from -0.0.
   */
  public strictfp boolean equals(Object o) {
    try {
      if (!(o instanceof Complex)) return false;
      Complex other = (Complex) o;
      EqualsBuilder eb = new EqualsBuilder();
      eb.append(real, other.real);
      eb.append(imaginary, other.imaginary);
      return eb.isEquals();
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Arguments that are not Complex rank below this value. Unequal values with the same modulus,
   * such as 3+4i and 5, return 0.
   */
  public strictfp int compareTo(Object o) {
    if (equals(o)) return 0;
    if (!(o instanceof Complex)) return 1;
    Complex other = (Complex) o;
    double this_abs = this.abs();
    double other_abs = other.abs();
    if (this_abs > other_abs) return 1;
    if (this_abs < other_abs) return -1;
    return 0;
  }

}
