package com.torneno.core.data;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * An exact decimal number, the storage of the fixed-point type. Its arithmetic stays exact: a sum,
 * difference or product of decimals is a decimal, and a quotient that has no finite decimal
 * expansion comes back as a BigRational, which keeps numerator and denominator.
 * <p>
 * Unlike BigRational, equals and hashCode are those of BigDecimal, so 2.0 and 2.00 differ; callers
 * that must fold them use stripTrailingZeros.
 */
public class BigNumber extends BigDecimal implements CoreData {

  private static final long serialVersionUID = 1L;

  public static final BigNumber ZERO = new BigNumber(BigInteger.ZERO);
  public static final BigNumber ONE = new BigNumber(BigInteger.ONE);
  public static final BigNumber ONE_HUNDRED = new BigNumber(BigInteger.valueOf(100));

  public BigNumber(BigInteger unscaledValue, int scale) {
    super(unscaledValue, scale);
  }

  public BigNumber(BigInteger value) {
    super(value);
  }

  public BigNumber(double value) {
    super(value);
  }

  public BigNumber(String value) {
    super(value);
  }

  public static BigNumber valueOf(BigInteger value) {
    return new BigNumber(value);
  }

  public static BigNumber valueOf(BigDecimal value) {
    if (value instanceof BigNumber) {
      return (BigNumber) value;
    }
    return new BigNumber(value.unscaledValue(), value.scale());
  }

  public static BigNumber valueOf(long value) {
    return new BigNumber(BigInteger.valueOf(value));
  }

  /**
   * Takes the shortest decimal that reads back as the double, so 0.1 gives 0.1 and not the binary
   * expansion of the double.
   */
  public static BigNumber valueOf(double value) {
    return new BigNumber(Double.toString(value));
  }

  /**
   * Reads a decimal such as "1.5", or a fraction written with the fraction slash (U+2044), such as
   * "1\u20443".
   */
  public static BigNumber valueOf(String string) {
    if (string.indexOf('\u2044') >= 0) {
      return BigRational.valueOf(string);
    }
    return new BigNumber(string);
  }

  /**
   * The reduced fraction numerator/denominator: a BigNumber when it is whole, else a BigRational.
   */
  public static BigNumber valueOf(BigInteger numerator, BigInteger denominator) {
    return BigRational.valueOf(numerator, denominator);
  }

  public BigInteger getNumerator() {
    return scale() <= 0 ? unscaledValue().multiply(BigInteger.TEN.pow(-scale())) : unscaledValue();
  }

  public BigInteger getDenominator() {
    return scale() <= 0 ? BigInteger.ONE : BigInteger.TEN.pow(scale());
  }

  public boolean isZero() {
    return signum() == 0;
  }

  /**
   * A decimal is always a number; these answer as a double would, for code that handles both.
   */
  public boolean isNaN() {
    return false;
  }

  public boolean isInfinite() {
    return false;
  }

  public boolean booleanValue() {
    return signum() != 0;
  }

  public BigNumber add(BigRational addend) {
    return BigRational.valueOf(this).add(addend);
  }

  @Override
  public BigNumber add(BigDecimal addend) {
    if (addend instanceof BigRational) {
      return add((BigRational) addend);
    }
    return valueOf(super.add(addend));
  }

  public BigNumber add(BigNumber addend) {
    return add((BigDecimal) addend);
  }

  public BigNumber subtract(BigRational subtrahend) {
    return BigRational.valueOf(this).subtract(subtrahend);
  }

  @Override
  public BigNumber subtract(BigDecimal subtrahend) {
    if (subtrahend instanceof BigRational) {
      return subtract((BigRational) subtrahend);
    }
    return valueOf(super.subtract(subtrahend));
  }

  public BigNumber subtract(BigNumber subtrahend) {
    return subtract((BigDecimal) subtrahend);
  }

  public BigNumber multiply(BigRational multiplier) {
    return BigRational.valueOf(this).multiply(multiplier);
  }

  @Override
  public BigNumber multiply(BigDecimal multiplier) {
    if (multiplier instanceof BigRational) {
      return multiply((BigRational) multiplier);
    }
    return valueOf(super.multiply(multiplier));
  }

  public BigNumber multiply(BigNumber multiplier) {
    return multiply((BigDecimal) multiplier);
  }

  /**
   * Exact: 1 divided by 3 gives the fraction 1/3. A zero divisor throws ArithmeticException.
   */
  public BigNumber divide(BigRational divisor) {
    return BigRational.valueOf(this).divide(divisor);
  }

  @Override
  public BigNumber divide(BigDecimal divisor) {
    if (divisor instanceof BigRational) {
      return divide((BigRational) divisor);
    }
    return divide(BigRational.valueOf(divisor));
  }

  public BigNumber divide(BigNumber divisor) {
    return divide((BigDecimal) divisor);
  }

  /**
   * A negative exponent throws ArithmeticException, as BigDecimal.pow does.
   */
  @Override
  public BigNumber pow(int exponent) {
    return valueOf(super.pow(exponent));
  }

  @Override
  public BigNumber negate() {
    return valueOf(super.negate());
  }

  @Override
  public BigNumber abs() {
    return signum() < 0 ? negate() : this;
  }

  public BigNumber max(BigRational compareAgainst) {
    return compareTo(compareAgainst) < 0 ? compareAgainst : this;
  }

  @Override
  public BigNumber max(BigDecimal compareAgainst) {
    return compareTo(compareAgainst) < 0 ? valueOf(compareAgainst) : this;
  }

  public BigNumber min(BigRational compareAgainst) {
    return compareTo(compareAgainst) > 0 ? compareAgainst : this;
  }

  @Override
  public BigNumber min(BigDecimal compareAgainst) {
    return compareTo(compareAgainst) > 0 ? valueOf(compareAgainst) : this;
  }

  public boolean sameDenominator(BigRational compareAgainst) {
    return getDenominator().equals(compareAgainst.getDenominator());
  }

  public boolean sameDenominator(BigDecimal compareAgainst) {
    if (compareAgainst instanceof BigNumber) {
      return getDenominator().equals(((BigNumber) compareAgainst).getDenominator());
    }
    return getDenominator().equals(valueOf(compareAgainst).getDenominator());
  }

  @Override
  public BigNumber stripTrailingZeros() {
    return valueOf(super.stripTrailingZeros());
  }

  /**
   * The literal of the expression language: "$" then the digits, with a ".0" added to a whole
   * number, so 2.5 gives "$2.5" and -3 gives "-$3.0".
   */
  public String toExpression() {
    String digits = ensureDecimal(abs().toPlainString());
    return signum() < 0 ? "-$" + digits : "$" + digits;
  }

  /**
   * The value as a reduced fraction with the fraction slash, such as "3\u20442" for 1.5; a whole
   * number has no denominator part. valueOf(String) reads it back.
   */
  public String toFractionString() {
    BigInteger num = getNumerator();
    BigInteger den = getDenominator();
    BigInteger gcd = num.gcd(den);
    if (gcd.signum() != 0) {
      num = num.divide(gcd);
      den = den.divide(gcd);
    }
    if (den.equals(BigInteger.ONE)) {
      return num.toString();
    }
    return num + "\u2044" + den;
  }

  public String toJson() {
    return toPlainString();
  }

  @Override
  public Object asParameter() {
    return toString();
  }

  static String ensureDecimal(String decimal) {
    if (decimal.indexOf('.') < 0) {
      return decimal + ".0";
    }
    return decimal;
  }
}
