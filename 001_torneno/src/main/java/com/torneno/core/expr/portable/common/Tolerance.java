package com.torneno.core.expr.portable.common;

public final class Tolerance {

	/**
	 * Values less than ZERO_COMPARE are considered to be zero.
	 * Its value is chosen to be a bit less than sqrt(MIN_NORMAL)
	 */
	public final static double ZERO_COMPARE = 1.0e-162;

	public final static int SECONDS_PER_DAY = 24 * 60 * 60;

	private final static int TIME_EQUALS_IN_MS = 5;
	private final static int MS_PER_DAY = SECONDS_PER_DAY*1000;
	/**
	 * This is 5 ms expressed in days, 0.005 / 86400, about 5.787e-8.
	 */
	private final static double TIME_EQUALS_IN_DAYS = (TIME_EQUALS_IN_MS /1000.0d) / SECONDS_PER_DAY;
	/**
	 * The result is 86399995, the first millisecond that is within tolerance of the next midnight.
	 */
	private final static int MS_BEFORE_MIDNIGHT = MS_PER_DAY - TIME_EQUALS_IN_MS;

	private Tolerance() {
	}

	public static boolean isZero(double v){
		return Math.abs(v) <= ZERO_COMPARE;
	}

	/**
	 * Returns the bitmask to non-destructively remove an exceptional quantity of bits representing precision slightly less than that available in a double.
	 * This typically represents the result of a few operations or the difference between two roughly equivalent large values such that the result is the
	 * same as if performed natively in long.
	 *
	 * The NULL and +/- INF values are chosen as being equal to themselves separated by 511 or fewer bits.  Non-sane values such as -Inf vs +Inf will be mass
	 * deviant and lead to invalid mask but are ingored here.
	 */
	public static int tolerance(double v) {
		long lbits = Double.doubleToLongBits(v);
		// The following affects roughly 20 bits of accuracy on a 64-bit double.  While also placing limits on very large tolerances
		// and ignoring very small values between -1.5 and 1.5 which have smaller errors with no mask.
		return toleranceBits(lbits);
	}
	
	private static int toleranceBits(long lbits){
		// The following affects roughly 20 bits of accuracy on a 64-bit double.  While also placing limits on very large tolerances
		// and ignoring very small values between -1.5 and 1.5 which have smaller errors with no mask.
		return 512+((int)( lbits>>43)&511);
	}
	
	/**
	 * Returns true if all 64 bits dont differ by more than a computed tolerance. If the numbers are "very close" the difference in 
	 * the binary domain will indicate this and return true.  Also returns true if the numbers are within ZERO_COMPARE of each other.
	 * The tolerance is computed dynamically based on the smaller value of the two values provided. Values that differ by more than this
	 * tolerance range are not equal and should return false.  This function is used in the support of the doubleLessThan and doubleGreaterThan
	 * functions by employing a test for the proximity of the two values. If the a and b values are considered "equal" then the
	 * doubleLessThan and doubleGreaterThan functions must return false.
	 *
	 * @param a the first value
	 * @param b the second value
	 * @return true if the numbers are "very close"
	 */
	public static final boolean doubleEquals(double a, double b) {
		// Handle NaN and Infinities
		if (Double.isNaN(a))
			return Double.isNaN(b);
		else if (Double.isNaN(b))
			return false;
		else if (a == b)
			return true;
		// Handle Zeros
		if (isZero(a) && isZero(b))
			return true;
		
		// Handle Signs of floating point
		if (Math.signum(a) != Math.signum(b))
			return false;

		// examine the bit difference ...
		long la = Double.doubleToLongBits(a);
		long lb = Double.doubleToLongBits(b);

		// sane returns only equality, difference is expected inverse order of magnitude when cast to a long 
		int tolerance = Math.max(toleranceBits(lb),toleranceBits(la));
		// Both values have the same sign here, so the bit difference counts the representable
		// doubles between them, whichever the sign.
		return Math.abs(la - lb) <= tolerance;
	}
	
	/**
	 * Returns true if valueA is less than valueB by more than the computed tolerance.  If the numbers are "very close" the difference in 
	 * the binary domain will indicate this and return false.  If the values are within ZERO_COMPARE of each other return false.  The
	 * tolerance is computed dynamically based on the smaller value of the two values provided.  When the values are either +INF and/or -INF
	 * the function returns true for any value other than itself (+INF, INF used to signify the max and min).  The function NaN tests that either
	 * value return true but when both are NaN this function returns false unless one of the values is +/- INF.
	 * 
	 * Values cast to long are used so absolute amount are used.  If values differ by 0x7F00000000000000 then they are considered identical
	 * and will return false.
	 * 
	 * @param a the value to check less than
	 * @param b the value upper bound 
	 * @return true if value one is less than value two by more than the tolerance computed for the smaller value.
	 */
	public static final boolean doubleLessThan(double a, double b) {
		// The equality test comes first, so equal infinities return false. A NaN sorts below every
		// number in both this method and doubleGreaterThan.
		if (a == b)
			return false;
		if (Double.isNaN(b))
			return false;
		else if (Double.isNaN(a))
			return true;

		return doubleInequality(a, b, a < b);
	}
	/**
	 * Returns true if valueA is greater than valueB by more than the computed tolerance.  If the numbers are "very close" the difference in 
	 * the binary domain will indicate this and return false.  If the values are within ZERO_COMPARE of each other return false.  Valid
	 * numerical values and +/- INF will be differentiated by this test.
	 * 
	 * Values cast to long are used so absolute amount are used.  If values differ by 0x7F00000000000000 then they are considered identical
	 * and will return false.
	 * 
	 * @param a the value to check less than
	 * @param b the value upper bound 
	 * @return true if value one is less than value two by more than the tolerance computed for the smaller value.
	 */
	public static final boolean doubleGreaterThan(double a, double b) {
		if (a == b)
			return false;
		if (Double.isNaN(a))
			return false;
		else if (Double.isNaN(b))
			return true;

		return doubleInequality(a, b, a > b);
	}
	
	private static final boolean doubleInequality(double a, double b, boolean generalCase) {
		// both values should be either non-zero, -INF or INF
		if (isZero(a) && isZero(b))
			return false;
		if (isZero(a) || isZero(b))
			return generalCase;
		if (Math.signum(a) != Math.signum(b))
			return generalCase;
		// examine the bit difference ...
		long la = Double.doubleToLongBits(a);
		long lb = Double.doubleToLongBits(b);
		int tolerance = toleranceBits(lb);
		if (Math.abs(la - lb) <= tolerance)
			return false;
		return generalCase;
	}

	public static final boolean rangeContainsAnotherDouble(double a, double b) {
		if (doubleEquals(a,b)) {
			return false;
		}
		// Returns true only if a value remains strictly between the two ends after each end is
		// widened toward the other by its tolerance.
		if (a < b) {
			// 0.99999999999998 <true> 0.99999999999999 < () 0.99999999999999 < <true> 0.99999999999999
			return Math.nextUp(a < 0 ? dec(a) : inc(a)) < (b > 0 ? dec(b) : inc(b));
		} else {
			// 0.99999999999999 <false> 0.99999999999998 > () 0.99999999999999 > <false> 0.999999999999979
			return Math.nextDown(a > 0 ? dec(a) : inc(a)) > (b < 0 ? dec(b) : inc(b));
		}
	}
	/**
	 * Adding to the raw bits grows the magnitude, so a negative input moves further from zero.
	 */
	static double inc(double a) {
		long la = Double.doubleToLongBits(a);
		la += toleranceBits(la);
		return Double.longBitsToDouble(la);
	}
	
	// Intentionally package private
	static double inc(double a, int count) {
		long la = Double.doubleToLongBits(a);
		la += count;
		return Double.longBitsToDouble(la);
	}
	
	static double dec(double a) {
		long la = Double.doubleToLongBits(a);
		la -= toleranceBits(la);
		return Double.longBitsToDouble(la);
	}
	
	// Intentionally package private
	static double dec(double a, int count) {
		long la = Double.doubleToLongBits(a);
		la -= count;
		return Double.longBitsToDouble(la);
	}

	/**
	* 
	* @return the value negative or positive adjusted by toleranceBits
	*/ 
	public static double prepareToFloor(double a) {
		if (Tolerance.isZero(a))
			return 0;
		// Both branches move the value up, toward positive infinity, by 512..1023 ULPs. For
		// example, 2.9999999999999996 then floors to 3 instead of 2.
		return (a >= 0 ? inc(a, tolerance(Math.ceil(a))) : dec(a, tolerance(Math.floor(a))));
	}
	
	public static int floor(double a) {
		// The narrowing cast saturates at the int range, and NaN becomes 0.
		return (int) Math.floor(prepareToFloor(a));
	}

	/**
	 * Check if two times are equivalent based on a MS tolerance
	 *
	 * @param lhsLeft the first time instance
	 * @param rhsRight the second time instance
	 * @return true if the distance between the two times is less than a certain threshold.
	 */
	public static boolean timeEquals(Integer lhsLeft, Integer rhsRight){
		if(lhsLeft!=null && rhsRight!=null){
			int lhs = lhsLeft;
			int rhs = rhsRight;
			// Int % keeps the sign, so each side is normalized into 0..MS_PER_DAY-1 before
			// comparing.
			lhs = lhs % MS_PER_DAY;
			if(lhs < 0){
				lhs += MS_PER_DAY;
			}
			rhs = rhs % MS_PER_DAY;
			if(rhs < 0){
				rhs += MS_PER_DAY;
			}
			if(Math.abs(lhs-rhs) <= TIME_EQUALS_IN_MS){
				return true;
			}
			// if the time is close to midnight, we can consider it equal to 12am of the next day
			if(lhs >= MS_BEFORE_MIDNIGHT){
				rhs = rhs + MS_PER_DAY;
				if(Math.abs(lhs-rhs) <= TIME_EQUALS_IN_MS){
					return true;
				}
			}else if(rhs >= MS_BEFORE_MIDNIGHT){
				lhs = lhs + MS_PER_DAY;
				if(Math.abs(lhs-rhs) <= TIME_EQUALS_IN_MS){
					return true;
				}
			}
			return false;
		}else{
			// Two nulls are equal, and one null against a value is not.
			return lhsLeft==null && rhsRight==null;
		}
	}

	/**
	 * Check if two datetimes (KDate or KTimestamp) are equivalent based on a MS tolerance
	 *
	 * As long as these edge cases are rare (they can only happen once a day), if there is a mismatch
	 * then they may have a timezone issue.
	 * Also, we don't know if they are dates or timestamps, so consider all cases
	 *
	 * @param lhsLeft the first datetime instance
	 * @param rhsRight the second datetime instance
	 * @return true if the distance between the two times is close to a certain threshold.
	 */
	public static boolean timestampEquals(Double lhsLeft, Double rhsRight){
		// Null becomes NaN, and any comparison with NaN is false, so a null on either side, or on
		// both, returns false.
		double lhs = lhsLeft==null ? Double.NaN : lhsLeft;
		double rhs = rhsRight==null ? Double.NaN : rhsRight;
		if(closeTimeInMillis(lhs,rhs)){
			return true;
		}
		return false;
	}

	/** Dates values are in days (K) - the first number is before the decimal point
	 * and the remainder the time of day. */
	private static boolean closeTimeInMillis(double lhs, double rhs) {
		return Math.abs(lhs - rhs) <= TIME_EQUALS_IN_DAYS;
	}

	/*
	 * The mod(arg1, arg2) function attempts to be careful that small remainder errors are ignored and return
	 * 0 value rather than far smaller value.  An example is 2.1 % 4.2 = 2.1 but should be 0 such that it
	 * is an integer relationship which is similar to abs magnitude < 1.0E-15 errors are ignored.
	 * 
	 * String times -2e-17 % -2.1 ==> 3.4105957116175455e-17 % -2.0999999999999988 ==> 0 expected -2.0999999999999988
	 * 
	 * B      = -2.1
	 * B-1.0  =  
	 * B-2.0  = -0.1 yes just a small increase over 0
	 * 
	 * A * ((rawA/rawB==10000000000.0 ; rawA=2e-23 ; rawB=2.0000000000000004) / rawA==10000000000.000002 ; rawB==2.0000000000000004) ==> 8e-23 ; false
	 * A * ((rawA/rawB==1.0E10) / rawA==1.0000000000000002E10) ==> 8.000000000000001E-13 ; false
	 *

  2  -> 0
  2  -> 0.0
  2  -> 1.9999999999999998
  2  -> 2.0
  2  -> 2.0000000000000004
  2  -> 3.9999999999999996
  2  -> 4.0
  2  -> 4.000000000000001
  2  -> 8.000000000000002
  2  -> 16.000000000000004
  2  -> 64.00000000000001
  2  -> 256.0
  2  -> 1024.0000000000002
  2  -> 131072.00000000001
  2  -> 1073741824.0
  2  -> 4294967296.0
  2  -> 4.6116860184273879E18
  2  -> 7.0564192853822176E13
  2  -> 6.7108864000000038E7
  2  -> 5.0360235746190034E8
  2  -> 5.6514545993891602E8
  2  -> 2.0706597768084656E9
  2  -> 1.5892316736567249E9
  2  -> 8.6465399892584716E8

  1  -> 0
  1  -> 0.0
  1  -> 0.9999999999999999
  1  -> 1.0
  1  -> 1.0000000000000002
  1  -> 1.9999999999999998
  1  -> 2.0
  1  -> 2.0000000000000004
  1  -> 2.000000000000001
  1  -> 4.000000000000001
  1  -> 8.000000000000002
  1  -> 32.000000000000014
  1  -> 128.00000000000006
  1  -> 65536.00000000001
  1  -> 536870912.0
  1  -> 2147483648.0
  1  -> 2.3058430092136939E18
  1  -> 1.9556402116275485E7
  1  -> 2.8428608255632466E9
  1  -> 1.2885982696122626E9
  1  -> 1645024.7023684061
  1  -> 3195627.7488154918
  1  -> 1.000000000000001E12
  1  -> 1.7831406734500522E9 -> -7.0740026573389869E8
  2.0000000000000004  -> 266.04124453572679
  2.0000000000000004  -> 2.0000000000000004
  2.0000000000000004  -> 2.0000000000000004
	 */ 
	public static double mod(double a, double b) {
		// A zero divisor, NaN or an infinity on either side gives NaN.
		if (Tolerance.isZero(b) || Double.isNaN(a) || Double.isNaN(b) || Double.isInfinite(a) || Double.isInfinite(b))
			return Double.NaN;
		if (Tolerance.isZero(a))
			return 0;

		// examine the bit difference ...
		long la = Double.doubleToLongBits(a);
		long lb = Double.doubleToLongBits(b);
		int tolerance = Math.max(toleranceBits(lb),toleranceBits(la));
		// Nearly equal operands give 0 rather than a tiny remainder or a value close to b.
		if (Math.abs(la - lb) <= tolerance)
			return 0;

		// This is a floored modulo, so the result takes the sign of b. For example, mod(-1, 3) =
		// -1 - 3 * floor(-1/3) = 2.
		return a - b * Math.floor(a / b);
	}

}
