/*
 * Exact rational number that also holds a BigDecimal value in its superclass, so code that only
 * knows decimals can still use it. Numerator and denominator are kept with a positive denominator.
 * add, subtract, multiply, divide, pow and negate build a new pair by cross-multiplying and pass
 * it to valueOf(BigInteger, BigInteger). That method computes the decimal, reduces the pair by the
 * gcd, and returns a plain BigNumber when the denominator reduces to 1. Mixed-type arguments are
 * first converted with valueOf, and compareTo and equals compare the fractions exactly when both
 * sides are BigRational.
 */
package com.torneno.core.data;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;

final class BigRational extends BigNumber implements Comparable<BigDecimal>, CoreData {

  private static final long serialVersionUID = 0;

  /**
   * Carries the sign. It is not reduced when built from a decimal or a string, so 0.05 gives
   * 5/100.
   */
  private final BigInteger num;
  /**
   * Positive on every constructor path: the private constructor moves a negative sign into the
   * numerator, and the others use 1 or a power of ten.
   */
  private final BigInteger den;

  /**
   * Creates a BigRational from a BigDecimal.
   *
   * @param bigDecimalPrecomputed assumed num/den
   * @param num the numerator
   * @param den the denominator
   */

  private BigRational(final BigDecimal bigDecimalPrecomputed, BigInteger num, BigInteger den) {
    // use BigDecimal constructor
    super(bigDecimalPrecomputed.unscaledValue(), bigDecimalPrecomputed.scale());

    // Fraction can never have a zero denominator
    int sign = den.signum();
    // The decimal has already gone to the superclass by this point, so only the fraction is
    // checked here.
    if (sign == 0) {
      throw new ArithmeticException("Cannot divide by Zero");
    }

    // Always carry negatives in the numerator instead of denominator
    if (sign < 0) {
      // Flipping both signs keeps the value, so 3/-4 is stored as -3/4; compareTo relies on this
      // when it cross-multiplies without looking at denominator signs.
      this.num = num.negate();
      this.den = den.negate();
    } else {
      this.num = num;
      this.den = den;
    }
  }

  private BigRational(BigInteger num) {
    super(num);
    this.num = num;
    this.den = BigInteger.ONE;
  }

  /**
   * The fraction is read back from the superclass's unscaled value and scale: unscaled 125 with
   * scale 2 becomes 125/100.
   */
  private BigRational(double num) {
    super(num);
    int scale = scale();
    this.num = unscaledValue();
    this.den = BigInteger.TEN.pow(scale);
  }

  BigRational(BigDecimal num) {
    super(num.unscaledValue(), num.scale());
    int scale = scale();
    // A negative scale folds the power of ten into the numerator: 1.2E+3 (unscaled 12, scale -2)
    // becomes 1200/1.
    this.num = scale < 0 ? unscaledValue().multiply(BigInteger.TEN.pow(-scale)) : unscaledValue();
    this.den = BigInteger.TEN.pow(Math.max(scale, 0));
  }

  public BigRational(String string) {
    super(string);
    int scale = scale();
    // Same scale handling as the BigDecimal constructor, applied to the parsed decimal text.
    this.num = scale < 0 ? unscaledValue().multiply(BigInteger.TEN.pow(-scale)) : unscaledValue();
    this.den = BigInteger.TEN.pow(Math.max(scale, 0));
  }

  @Override
  public BigInteger getNumerator() {
    return num;
  }

  @Override
  public BigInteger getDenominator() {
    return den;
  }

  @Override
  public BigNumber add(BigRational addend) {
    // Returning this for a zero addend skips building and reducing a new fraction.
    if (addend.isZero()) {
      return this;
    }
    // Equal denominators only need the numerators summed, and valueOf still reduces, so 1/4 + 1/4
    // = 2/4 ends as 1/2.
    if (sameDenominator(addend)) {
      return valueOf(num.add(addend.num), den);
    }
    // Cross-multiplication: 1/3 + 1/6 gives (6 + 3)/18 = 9/18, which valueOf reduces to 1/2.
    BigInteger numerator = num.multiply(addend.den).add(addend.num.multiply(den));
    BigInteger denominator = den.multiply(addend.den);
    return valueOf(numerator, denominator);
  }

  @Override
  public BigNumber add(BigDecimal addend) {
    if (addend instanceof BigRational) {
      return add((BigRational) addend);
    }
    // A zero decimal is caught before conversion, so no BigRational is built just to be discarded.
    if (addend.signum() == 0) {
      return this;
    }
    return add(BigRational.valueOf(addend));
  }

  @Override
  public BigNumber add(BigNumber addend) {
    if (addend instanceof BigRational) {
      return add((BigRational) addend);
    }
    if (addend.isZero()) {
      return this;
    }
    return add(BigRational.valueOf(addend));
  }

  @Override
  public BigNumber subtract(BigRational subtrahend) {
    if (subtrahend.isZero()) {
      return this;
    }
    if (sameDenominator(subtrahend)) {
      // Same shortcut as in add: 3/4 - 1/4 = 2/4, reduced to 1/2.
      return valueOf(num.subtract(subtrahend.num), den);
    }
    // 1/2 - 1/3 gives (3 - 2)/6 = 1/6.
    BigInteger numerator = num.multiply(subtrahend.den).subtract(subtrahend.num.multiply(den));
    BigInteger denominator = den.multiply(subtrahend.den);
    return valueOf(numerator, denominator);
  }

  @Override
  public BigNumber subtract(BigNumber subtrahend) {
    if (subtrahend instanceof BigRational) {
      return subtract((BigRational) subtrahend);
    }
    return subtract(BigRational.valueOf(subtrahend));
  }

  @Override
  public BigNumber subtract(BigDecimal subtrahend) {
    if (subtrahend instanceof BigRational) {
      return subtract((BigRational) subtrahend);
    }
    return subtract(BigRational.valueOf(subtrahend));
  }

  @Override
  public BigNumber multiply(BigRational multiplier) {
    // A zero operand short-circuits to ZERO. equals compares by value, so the checks against ONE
    // below also match a 1 held in another form.
    if (isZero() || multiplier.isZero()) {
      return ZERO;
    }

    if (equals(ONE)) {
      return multiplier;
    }
    if (multiplier.equals(ONE)) {
      return this;
    }
    // Numerators and denominators multiply separately: 2/3 * 3/4 = 6/12, reduced to 1/2.
    BigInteger numerator = num.multiply(multiplier.num);
    BigInteger denominator = den.multiply(multiplier.den);
    return valueOf(numerator, denominator);
  }

  @Override
  public BigNumber multiply(BigNumber multiplier) {
    if (multiplier instanceof BigRational) {
      return multiply((BigRational) multiplier);
    }
    return multiply(BigRational.valueOf(multiplier));
  }

  @Override
  public BigNumber multiply(BigDecimal multiplier) {
    if (multiplier instanceof BigRational) {
      return multiply((BigRational) multiplier);
    }
    return multiply(BigRational.valueOf(multiplier));
  }

  /**
   * Computes the decimal kept in the superclass. An exact quotient is tried first. A
   * non-terminating expansion such as 1/3 makes the UNLIMITED divide throw ArithmeticException,
   * and the value is then rounded to the 34 digits of DECIMAL128.
   */
  private static BigDecimal divide(BigInteger num, BigInteger den) {
    BigDecimal bnum = new BigDecimal(num);
    BigDecimal bden = new BigDecimal(den);
    try {
      return bnum.divide(bden, MathContext.UNLIMITED);
    } catch (ArithmeticException e) {
      return bnum.divide(bden, MathContext.DECIMAL128);
    }
  }

  @Override
  public BigNumber divide(BigRational divisor) {
    // Checking first gives this message instead of an error raised later by the reciprocal's zero
    // denominator.
    if (divisor.signum() == 0) {
      throw new ArithmeticException("Cannot divide by Zero");
    }

    if (divisor.equals(ONE)) {
      return this;
    }

    // Division multiplies by the reciprocal. A negative divisor leaves a negative denominator for
    // the private constructor to move: 1/2 ÷ -3/4 = 4/-6, which is reduced to 2/-3 and stored as
    // -2/3.
    BigInteger numerator = num.multiply(divisor.den);
    BigInteger denominator = den.multiply(divisor.num);
    return valueOf(numerator, denominator);
  }

  @Override
  public BigNumber divide(BigNumber divisor) {
    if (divisor instanceof BigRational) {
      return divide((BigRational) divisor);
    }
    return divide(BigRational.valueOf(divisor));
  }

  @Override
  public BigNumber divide(BigDecimal divisor) {
    if (divisor instanceof BigRational) {
      return divide((BigRational) divisor);
    }
    return divide(BigRational.valueOf(divisor));
  }

  @Override
  public BigNumber pow(int exponent) {
    // Exponent 0 yields ONE even for a zero base. A negative exponent reaches BigInteger.pow,
    // which throws ArithmeticException.
    if (exponent == 0) {
      return BigNumber.ONE;
    } else if (exponent == 1) {
      return this;
    }
    // valueOf still reduces the result, so (5/100)^2 = 25/10000 becomes 1/400.
    return BigRational.valueOf(num.pow(exponent), den.pow(exponent));
  }

  public static BigRational valueOf(double i) {
    return new BigRational(i);
  }

  public static BigRational valueOf(BigRational b) {
    // Returns the same instance; no new object is made.
    return b;
  }

  public static BigRational valueOf(BigDecimal number) {
    return new BigRational(number);
  }

  public static BigRational valueOf(BigInteger number) {
    return new BigRational(number);
  }

  public static BigNumber valueOf(BigInteger numerator, BigInteger denominator) {
    // The decimal is computed from the unreduced pair, which has the same value as the reduced
    // one.
    return valueOf(divide(numerator, denominator), numerator, denominator);
  }

  public static BigNumber valueOf(int numerator, int den) {
    return valueOf(BigInteger.valueOf(numerator), BigInteger.valueOf(den));
  }

  public static BigNumber valueOf(long numerator, long den) {
    return valueOf(BigInteger.valueOf(numerator), BigInteger.valueOf(den));
  }

  /**
   * @param precomputedBigDecimal is assumed to be num/den.
   */
  private static BigNumber valueOf(BigDecimal precomputedBigDecimal, BigInteger num, BigInteger den) {
    if (den.signum() == 0) {
      throw new ArithmeticException("Cannot take value of zero denominator");
    }

    // Get the gcd
    final BigInteger gcd = num.gcd(den);

    // Reduce fraction
    num = num.divide(gcd);
    den = den.divide(gcd);

    // Prevents 8/4 from not being reduced to 2 instead
    if (BigInteger.ONE.equals(den)) {
      return BigNumber.valueOf(num);
    }

    return new BigRational(precomputedBigDecimal, num, den);
  }

  public static BigNumber valueOf(String string) {
    if (string == null) {
      throw new NullPointerException();
    }

    // Fraction
    int slashIndex = string.indexOf('\u2044');
    // The separator is the same character toFractionString writes between numerator and
    // denominator, so its output parses back here.
    if (slashIndex >= 0) {
      // Numerator will toss this error anyway if missing, but put in friendly message anyway
      if (slashIndex == 0) {
        throw new ArithmeticException("Cannot take value from missing numerator");
      }
      if (slashIndex == string.length() - 1) {
        throw new ArithmeticException("Cannot take value from missing denominator");
      }
      String numerator = string.substring(0, slashIndex);
      String denominator = string.substring(slashIndex + 1);
      // Both parts must be plain integers, since BigInteger throws NumberFormatException on text
      // such as 1.5. The pair is then reduced like any other.
      return valueOf(new BigInteger(numerator), new BigInteger(denominator));
    }

    // Decimal
    return new BigRational(string);
  }

  @Override
  public BigNumber negate() {
    // Goes through valueOf, so the superclass decimal is recomputed for the negated value.
    return valueOf(num.negate(), den);
  }

  @Override
  public BigNumber abs() {
    // Zero is not greater than ZERO, so it goes to negate, which gives zero again.
    if (compareTo(BigNumber.ZERO) > 0) {
      return this;
    }
    return negate();
  }

  @Override
  public int compareTo(BigDecimal compareAgainst) {
    if (!(compareAgainst instanceof BigRational)) {
      // Against a plain decimal, the superclass compares decimal values, and that value is rounded
      // for non-terminating fractions.
      return super.compareTo(compareAgainst);
    }

    int sign = signum();
    int otherSign = compareAgainst.signum();
    // Different signs decide the result without any multiplying.
    if (sign != otherSign) {
      return sign > otherSign ? 1 : -1;
    }

    BigRational other = (BigRational) compareAgainst;
    if (sameDenominator(other)) {
      return this.getNumerator().compareTo(other.getNumerator());
    } else {

      // To find comparable we need to turn this and compareAgainst into values with the same denominator
      final BigInteger compareThis = num.multiply(other.den);
      // Valid only because both denominators are positive: 1/3 against 2/5 compares 5 with 6 and
      // returns -1.
      final BigInteger compareOther = other.num.multiply(den);

      return compareThis.compareTo(compareOther);
    }

  }

  @Override
  public boolean equals(Object compareAgainst) {
    if (compareAgainst ==  this) {
      return true;
    }
    if (!(compareAgainst instanceof BigDecimal)) {
      return false;
    }

    // Equality is by value through compareTo, so 5/100 equals 1/20.
    return compareTo((BigDecimal) compareAgainst) == 0;
  }

  @Override
  public String toExpression() {
    if (den.equals(BigInteger.ONE)) {
      return ensureDecimal(num.toString());
    }
    // Fractions are written as ($n/$d), with ensureDecimal applied to each integer part.
    return "($" + ensureDecimal(num.toString()) + '/' + '$' + ensureDecimal(den.toString()) + ')';
  }

  /**
   * Print value in fractional format.
   */
  @Override
  public String toFractionString() {
    if (den.equals(BigInteger.ONE)) {
      return num.toString();
    }
    return num.toString() + "\u2044" + den.toString();
  }

  @Override
  public BigRational max(BigRational compareAgainst) {
    // Ties keep this, as min does.
    if (compareTo(compareAgainst) < 0) {
      return compareAgainst;
    } else {
      return this;
    }
  }

  @Override
  public BigNumber max(BigDecimal compareAgainst) {
    if (compareTo(compareAgainst) < 0) {
      // The larger decimal is wrapped as a BigRational, so the result keeps fraction form.
      return valueOf(compareAgainst);
    } else {
      return this;
    }
  }

  @Override
  public BigRational min(BigRational compareAgainst) {
    if (compareTo(compareAgainst) > 0) {
      return compareAgainst;
    } else {
      return this;
    }
  }

  @Override
  public BigNumber min(BigDecimal compareAgainst) {
    if (compareTo(compareAgainst) > 0) {
      return valueOf(compareAgainst);
    } else {
      return this;
    }
  }

  @Override
  public int hashCode() {
    // Reducing first makes unreduced forms hash alike: 5/10 and 1/2 both hash from 1 and 2, which
    // matches equals between two BigRationals.
    BigInteger gcd = num.gcd(den);
    return (num.divide(gcd).hashCode() + 1) * (den.divide(gcd).hashCode() + 2);
  }

  @Override
  public boolean sameDenominator(BigRational compareAgainst) {
    return den.equals(compareAgainst.den);
  }

  @Override
  public boolean sameDenominator(BigDecimal compareAgainst) {
    if (compareAgainst instanceof BigRational) {
      return sameDenominator((BigRational) compareAgainst);
    } // Already reduced so any decimal would have to be 1
    return den.equals(BigInteger.ONE);
  }

  @Override
  public BigRational stripTrailingZeros() {
    // The superclass strips the decimal's zeros, and the fraction is carried over unchanged.
    return new BigRational(super.stripTrailingZeros(), num, den);
  }

  @Override
  public Object asParameter() {
    return toString();
  }

  @Override
  public String toJson() {
    // For example, 1/3 gives {"n":1,"d":3}.
    return "{\"n\":" + num + ",\"d\":" + den + '}';
  }
}
