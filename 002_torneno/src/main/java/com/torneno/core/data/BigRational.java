/*
 * Holds an exact fraction as a BigDecimal numerator and denominator that are never reduced, so 2/4
 * and 1/2 are separate objects that still compare and hash as equal. Arithmetic builds new
 * fractions by cross-multiplying, with shortcuts for zero, one and equal denominators. Conversion
 * to a decimal divides exactly when possible and otherwise rounds to 34 significant digits.
 * Integers from -128 to 127 come from a shared table, and the string, double and long forms are
 * cached after first use.
 */
package com.torneno.core.data;

import java.math.BigDecimal;
import java.math.MathContext;

public final class BigRational extends Number implements Comparable, CoreData {
  public static final BigRational ZERO = BigRational.valueOf(0);
  public static final BigRational ONE = BigRational.valueOf(1);

  /**
   * The denominator can be negative when it is reached through divide, so comparisons take its
   * sign into account.
   */
  private final BigDecimal num;
  private final BigDecimal den;

  /**
   * These caches are filled on first use and are not serialized; num and den are final, so a
   * cached form never goes stale.
   */
  private transient String stringCache;
  private transient Double doubleCache;
  private transient Long longCache;

  private BigRational(final BigDecimal num, final BigDecimal den) {
    this.num = num;
    this.den = den;
  }

  private BigRational(final BigDecimal num) {
    this(num, BigDecimal.ONE);
  }

  private BigRational(final int num) {
    this(BigDecimal.valueOf(num), BigDecimal.ONE);
  }

  private BigRational(final String string) {
    this(new BigDecimal(string), BigDecimal.ONE);
  }

  @Override
  public int intValue() {
    return (int) longValue();
  }

  @Override
  public long longValue() {
    // With a unit denominator the numerator is converted directly; otherwise the decimal quotient
    // is truncated toward zero by BigDecimal.longValue.
    if (longCache == null) {
      longCache = den.equals(BigDecimal.ONE) ? num.longValue() : bigDecimalValue().longValue();
    }
    return longCache;
  }

  @Override
  public float floatValue() {
    return (float) doubleValue();
  }

  @Override
  public double doubleValue() {
    if (doubleCache == null) {
      doubleCache = den.equals(BigDecimal.ONE) ? num.doubleValue() : bigDecimalValue().doubleValue();
    }
    return doubleCache;
  }

  public BigDecimal bigDecimalValue() {
    if (den.equals(BigDecimal.ONE)) {
      return num;
    }
    // MathContext.UNLIMITED throws for expansions that never end, such as 1/3, and the retry then
    // rounds to DECIMAL128 precision.
    try {
      return num.divide(den, MathContext.UNLIMITED);
    } catch (final ArithmeticException ex) {
      return num.divide(den, MathContext.DECIMAL128);
    }
  }

  public BigRational add(final BigRational b) {
    if (b.equals(BigRational.ZERO)) {
      return this;
    }
    // Equal denominators only add the numerators. Otherwise 1/2 + 1/3 becomes (1*3 + 1*2)/(2*3) =
    // 5/6.
    if (sameBase(b)) {
      return new BigRational(num.add(b.num), den);
    }
    return valueOf(num.multiply(b.den).add(b.num.multiply(den)), den.multiply(b.den));
  }

  public BigRational subtract(final BigRational b) {
    if (b.equals(BigRational.ZERO)) {
      return this;
    }
    if (sameBase(b)) {
      return new BigRational(num.subtract(b.num), den);
    }
    return valueOf(num.multiply(b.den).subtract(b.num.multiply(den)), den.multiply(b.den));
  }

  public BigRational divide(final BigRational b) {
    if (b.equals(BigRational.ONE)) {
      return this;
    }

    // A non-zero value divided by zero throws, while 0/0 is defined here as zero.
    if (b.equals(BigRational.ZERO) && !equals(BigRational.ZERO)) {
      throw new ArithmeticException("Cannot divide by Zero");
    }

    if (b.equals(BigRational.ZERO) && equals(BigRational.ZERO)) {
      return BigRational.ZERO;
    }

    // Multiplies by the reciprocal, so (1/2)/(3/4) gives 4/6, left unreduced.
    return valueOf(num.multiply(b.den), den.multiply(b.num));
  }

  public BigRational multiply(final BigRational b) {
    if (b.equals(BigRational.ONE)) {
      return this;
    }

    if (b.equals(BigRational.ZERO)) {
      return BigRational.ZERO;
    }

    return valueOf(num.multiply(b.num), den.multiply(b.den));
  }

  public BigRational pow(final int e) {
    if (e == 0) {
      return BigRational.ONE;
    }
    if (e == 1) {
      return this;
    }
    // Negative exponents reach BigDecimal.pow, which throws ArithmeticException for them.
    return valueOf(num.pow(e), den.pow(e));
  }

  private static BigRational valueOf(final BigDecimal b1, final BigDecimal b2) {
    return new BigRational(b1, b2);
  }

  public static BigRational valueOf(final int i) {
    // The index is shifted by 128, so -128 maps to slot 0 and 127 to slot 255.
    if (i >= IntegerCache.low && i <= IntegerCache.high) {
      return IntegerCache.cache[i + (-IntegerCache.low)];
    }
    return new BigRational(BigDecimal.valueOf(i));
  }

  public static BigRational valueOf(final double i) {
    return new BigRational(BigDecimal.valueOf(i));
  }

  public static BigRational valueOf(final BigDecimal b) {
    return new BigRational(b);
  }

  public static BigRational valueOf(final String s) {
    return new BigRational(s);
  }

  public BigRational negate() {
    return new BigRational(this.num.negate(), this.den);
  }

  public BigRational abs() {
    // Zero is not greater than zero, so it goes through negate and comes back as a new zero.
    if (compareTo(ZERO) > 0) {
      return this;
    }

    return this.negate();
  }

  @Override
  public int compareTo(final Object o) {
    // Any argument that is not a BigRational, including null, ranks below this value.
    if (!(o instanceof BigRational)) {
      return 1;
    }
    BigRational other = (BigRational) o;

    // With equal denominators the numerators decide, and the result is flipped when the shared
    // denominator is negative.
    if (sameBase(other)) {
      return num.compareTo(other.num) * den.signum();
    }
    // A negative common denominator reverses the order of the numerators.
    final int sign = den.signum() * other.den.signum();

    // Both sides are brought onto the common denominator den*other.den. Comparing 1/2 with 1/3
    // compares 3 with 2 and returns a positive result.
    BigRational first = valueOf(num.multiply(other.den), den.multiply(other.den));
    other = valueOf(other.num.multiply(den), den.multiply(other.den));

    return first.num.compareTo(other.num) * sign;
  }

  @Override
  public boolean equals(final Object object) {
    if (object == this) {
      return true;
    }
    if (!(object instanceof BigRational)) {
      return false;
    }
    final BigRational that = (BigRational) object;
    return compareTo(that) == 0;
  }

  @Override
  public String toString() {
    if (stringCache == null) {
      stringCache = bigDecimalValue().toString();
    }
    return stringCache;
  }

  public BigRational max(final BigRational result) {
    if (this.compareTo(result) < 0) {
      return result;
    }
    return this;
  }

  public BigRational min(final BigRational result) {
    if (this.compareTo(result) > 0) {
      return result;
    }
    return this;
  }

  @Override
  public int hashCode() {
    // Hashes the decimal value with trailing zeros stripped, so 1/2 and 2/4 both hash as 0.5,
    // matching equals, which compares by value.
    return bigDecimalValue().stripTrailingZeros().hashCode();
  }

  private static class IntegerCache {
    static final int low = -128;
    static final int high = 127;
    static final BigRational[] cache;
    static {
      final int h = high;
      cache = new BigRational[h - low + 1];
      for (int i = 0, j = low; i < cache.length; i++, j++) {
        cache[i] = new BigRational(j);
      }
    }
  }

  public BigRational stripTrailingZeros() {
    return valueOf(num.stripTrailingZeros(), den.stripTrailingZeros());
  }

  public boolean sameBase(final BigRational b) {
    if (den.equals(b.den)) {
      return true;
    }
    // compareTo treats 2 and 2.00 as the same denominator, which BigDecimal.equals does not
    // because it also checks scale.
    if (den.compareTo(b.den) == 0) {
      return true;
    }
    return false;
  }

  public String toExpression() {
    if (den.equals(BigDecimal.ONE)) {
      return ensureDecimal(num.toString());
    } else {
      // Both parts get a decimal point, so 1/3 is rendered as (1.0/3.0).
      return "(" + ensureDecimal(num.toString()) + "/" + ensureDecimal(den.toString()) + ")";
    }
  }

  private static String ensureDecimal(final String decimal) {
    if (decimal.indexOf('.') < 0) {
      return decimal + ".0";
    }
    return decimal;
  }

  @Override
  public Object asParameter() {
    return toString();
  }
}
