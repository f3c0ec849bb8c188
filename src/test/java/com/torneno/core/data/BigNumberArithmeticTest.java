/*
 * Tests BigNumber's exact arithmetic. Results with a finite decimal form stay plain decimals,
 * while non-terminating quotients become BigRational values that keep their numerator and
 * denominator. Values compare equal and hash alike by value across both forms. The test also
 * covers the fraction-string and expression-literal formats, and a parameter round trip of
 * ExternalKeyUnbound.
 */
package com.torneno.core.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;

import org.junit.Test;

public class BigNumberArithmeticTest {

  @Test
  public void decimalSumsStayExact() {
    BigNumber sum = BigNumber.valueOf("0.1").add(BigNumber.valueOf("0.2"));
    assertEquals(0, sum.compareTo(BigNumber.valueOf("0.3")));
    // 0.1 + 0.2 is exactly 0.3 in decimal, so the sum stays a decimal, not a fraction.
    assertFalse(sum instanceof BigRational);
  }

  @Test
  public void nonTerminatingQuotientKeepsTheFraction() {
    BigNumber third = BigNumber.ONE.divide(BigNumber.valueOf(3));
    // 1/3 has no finite decimal form, so it is kept as the fraction 1 over 3.
    assertTrue(third instanceof BigRational);
    assertEquals(BigInteger.ONE, third.getNumerator());
    assertEquals(BigInteger.valueOf(3), third.getDenominator());
    // Multiplying back gives exactly one, reduced to a plain decimal.
    BigNumber one = third.multiply(BigNumber.valueOf(3));
    assertEquals(0, one.compareTo(BigNumber.ONE));
    assertFalse(one instanceof BigRational);
    // The fraction string puts the fraction slash U+2044 between numerator and denominator, and
    // valueOf parses the same form back.
    assertEquals("1\u20443", third.toFractionString());
    assertEquals(0, BigNumber.valueOf("1\u20443").compareTo(third));
  }

  @Test
  public void comparesFractionsByValue() {
    BigNumber half = BigNumber.valueOf(BigInteger.ONE, BigInteger.valueOf(2));
    assertEquals(0, half.compareTo(BigNumber.valueOf("0.5")));
    assertEquals(0, BigNumber.valueOf("0.5").compareTo(half));
    assertTrue(half.compareTo(BigNumber.ONE.divide(BigNumber.valueOf(3))) > 0);
    // "2⁄6" parses to a value equal to 1/3, so equality holds across unreduced fractions.
    assertEquals(BigNumber.valueOf(BigInteger.ONE, BigInteger.valueOf(3)), BigNumber.valueOf("2\u20446"));
  }

  @Test
  public void fractionsOfScaledDecimalsStayExact() {
    // 100 without its trailing zeros is 1E+2, a decimal with a negative scale.
    BigNumber hundredth = BigNumber.ONE.divide(BigNumber.valueOf(100).stripTrailingZeros());
    assertEquals(0, hundredth.compareTo(BigNumber.valueOf("0.01")));
    // 1.25 divided by one keeps the unreduced fraction 125/100, which equals 5/4 and hashes alike.
    BigNumber unreduced = BigNumber.valueOf("1.25").divide(BigNumber.ONE);
    BigNumber reduced = BigNumber.valueOf(BigInteger.valueOf(5), BigInteger.valueOf(4));
    assertEquals(reduced, unreduced);
    assertEquals(reduced.hashCode(), unreduced.hashCode());
  }

  @Test(expected = ArithmeticException.class)
  public void divisionByZeroFails() {
    // A zero divisor throws ArithmeticException rather than giving a value.
    BigNumber.ONE.divide(BigNumber.ZERO);
  }

  @Test
  public void writesTheLiteralTheLexerReads() {
    // A literal is a dollar sign before the decimal, with any minus sign ahead of it, so -3
    // becomes "-$3.0".
    assertEquals("$2.5", BigNumber.valueOf("2.5").toExpression());
    assertEquals("-$3.0", BigNumber.valueOf(-3).toExpression());
    // The double 0.1 becomes exactly the decimal 0.1, not its longer binary expansion.
    assertEquals(0, BigNumber.valueOf(0.1).compareTo(BigNumber.valueOf("0.1")));
  }

  @Test
  public void unboundKeyWithoutABoundTypeReadsBackFromItsParameterForm() {
    // The round trip through asParameter must keep the null middle argument: the key read back is
    // null and prints the same.
    ExternalKeyUnbound key = new ExternalKeyUnbound(4, null, 7);
    ExternalKeyUnbound read = new ExternalKeyUnbound(key.asParameter());
    assertTrue(read.isNull());
    assertEquals(key.toString(), read.toString());
  }
}
