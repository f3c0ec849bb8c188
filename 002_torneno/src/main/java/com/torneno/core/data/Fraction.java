/*
 * Immutable rational number stored as an int numerator and denominator, with Integer.MIN_VALUE in
 * either part marking a null fraction. Arithmetic methods build a new Fraction from the raw parts
 * and pass it through reduce. reduce moves any sign onto the numerator and divides both parts by
 * GreatestCommonDenominator.gcdnn of their magnitudes. Conversions to other number types and
 * ordering all go through doubleValue, while equals and hashCode compare the stored parts
 * directly, so 1/2 and 2/4 compare as 0 yet are not equal.
 */
package com.torneno.core.data;

import com.torneno.core.Constants;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.stat.GreatestCommonDenominator;
import com.torneno.core.expr.fn.stat.LeastCommonMultiple;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public final class Fraction extends Number implements Comparable, CoreData, Cloneable, Serializable, Nullable, Constants {
  static final long serialVersionUID = 1L;
  
  private final int num, den;
  
  /**
   * Builds the null fraction; isNull, equals and hashCode each give it special handling.
   */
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

  public boolean isNull() {
    return num == Integer.MIN_VALUE || den == Integer.MIN_VALUE;
  }
  
  @Override
  public Fraction clone() {
    try {
      return (Fraction)super.clone();
    } catch (CloneNotSupportedException e ) {
      throw new InternalError();
    }
  }
  
  public int getNumerator() {
    return num;
  }
  
  public int getDenominator() {
    return den;
  }
  
  public Object asParameter() {
    return new int[] { num, den };
  }
  
  /**
   * A zero denominator is excluded, so 0/0 is not zero.
   */
  public boolean isZero() {
    return num == 0 && den != 0;
  }
  
  @Override
  public double doubleValue() {
    try {
      return (double) num / (double)den;
    } catch (ArithmeticException e) {
      return Double.POSITIVE_INFINITY;
    }
  }
  
  @Override
  public float floatValue() {
    return (float)doubleValue();
  }
  
  @Override
  public int intValue() {
    return (int)doubleValue();
  }
  
  @Override
  public long longValue() {
    return (long)doubleValue();
  }
  
  /**
   * A denominator of 1 is left out, so 3/1 prints as 3 while 3/4 prints with the fraction slash
   * between the parts.
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append(num);
    if (den != 1) {
      sb.append("\u2044"); // non-ASCII solidus
      sb.append(den);
    }
    return sb.toString();
  }
  
  @Override
  public int hashCode() {
    // Every null fraction hashes alike, whichever part holds the marker, which agrees with equals
    // treating all null fractions as equal.
    if (isNull())
      return new HashCodeBuilder().append(Integer.MIN_VALUE).append(Integer.MIN_VALUE).hashCode();
    return new HashCodeBuilder()
      .append(num)
      .append(den)
    .hashCode();
  }
  
  @Override
  public boolean equals(Object o) {
    try {
      // A null argument counts as equal only when this fraction is itself null.
      if (o == null)
        return isNull();
      if (!(o instanceof Fraction))
        return false;
      Fraction other = (Fraction) o;
      if (isNull())
        return other.isNull();
      
      EqualsBuilder eb = new EqualsBuilder();
      eb.append(num, other.num);
      eb.append(den, other.den);
      return eb.isEquals();
    } catch (Exception e) {
    }
    return false;
  }
  
  public int compareTo(Object o) {
    // Anything that is not a Fraction, including null, sorts before this one.
    if (!(o instanceof Fraction)) return +1;
    Fraction other = (Fraction)o;
    
    double this_double = doubleValue();
    double other_double = other.doubleValue();
    
    if (this_double > other_double)
      return 1;
    if (this_double < other_double)
      return -1;
    
    return 0;
  }
  
  public boolean isProper() {
    return Math.abs(num) < Math.abs(den);
  }
  
  /**
   * Reduces the fraction.
   * @return a new, reduced fraction.
   */
  public Fraction reduce() {
    int n = num;
    int d = den;
    if (n < 0 && d < 0) {
      // Both signs negative cancel out
      n = -n;
      d = -d;
    }

    // Example: 4/-6 skips the branch above, then the else branch below makes the denominator 6 and
    // sets negate, so after the division the numerator carries the minus sign.
    boolean negate = false;
    if (n < 0) {
      n = -n;
      negate = true;
    } else if (d < 0) {
      d = -d;
      negate = true; 
    }
    
    int mul = GreatestCommonDenominator.gcdnn(n,d);
    
    n /= mul;
    d /= mul;
    if (negate) {
      n = -n;
    }
    
    return new Fraction(n,d);
  }
  
  public Fraction percentage() {
    // Example: 3/4 gives 3/400.
    return new Fraction(num, den * 100).reduce();
  }
  
  public Fraction add(Fraction y) throws ScriptException {
    int nx = this.num;
    int dx = this.den;
    int ny = y.num;
    int dy = y.den;
    // Equal denominators skip scaling, so 1/4 plus 1/4 gives 2/4 before reduce; otherwise each
    // numerator is scaled by mult over its own denominator so both share LeastCommonMultiple.lcm's
    // result as denominator.
    if (dx != dy) {
      int mult = LeastCommonMultiple.lcm(dx, dy);
      
      nx = nx * mult / dx;
      dx = mult;
      ny = ny * mult / dy;
      dy = mult;
    }
    
    return new Fraction(nx + ny, dx).reduce();
  }
  
  /**
   * Same scaling as add, then subtracts the numerators.
   */
  public Fraction sub(Fraction y) throws ScriptException {
    int nx = this.num;
    int dx = this.den;
    int ny = y.num;
    int dy = y.den;
    if (dx != dy) {
      int mult = LeastCommonMultiple.lcm(dx, dy);
      
      nx = nx * mult / dx;
      dx = mult;
      ny = ny * mult / dy;
      dy = mult;
    }
    
    return new Fraction(nx - ny, dx).reduce();
  }
  
  public Fraction mul(Fraction y) {
    return new Fraction(num * y.num, den * y.den).reduce();
  }
  
  /**
   * Multiplies by the reciprocal, building (a/b)/(c/d) as (a*d)/(b*c) before reducing.
   */
  public Fraction div(Fraction y) {
    return new Fraction(num * y.den, den * y.num).reduce();
  }
  
  /**
   * Raises each part on its own and rounds it to an int, so the result only approximates:
   * (2/3).pow(0.5) rounds 1.414 to 1 and 1.732 to 2, giving 1/2.
   */
  public Fraction pow(double y) {
    int n = (int)Math.round(Math.pow((double)num, y));
    int d = (int)Math.round(Math.pow((double)den, y));
    return new Fraction(n,d).reduce();
  }
}
