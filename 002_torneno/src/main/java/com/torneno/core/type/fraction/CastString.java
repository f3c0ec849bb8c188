/*
 * Parses text into a Fraction: "a/b" splits into numerator and denominator, and any other text
 * becomes a whole number over 1.
 */
package com.torneno.core.type.fraction;

import com.torneno.core.data.Fraction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.type.Cast;
import com.torneno.core.expr.portable.common.Session;

public class CastString extends Cast {
  private static final String INF  = "INF";
  private static final String NINF = "-INF";
  private static final String NAN  = "NaN";

  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session) {
    if (value == null) {
      return null;
    }

    String string = String.valueOf(value);
    int slash = string.indexOf('/');
    if (slash >= 0) {
    	// Only the first slash splits, so "1/2/3" leaves "2/3" for the denominator, whose fallback
    	// parse reads 23.
    	int num = halfFromCharString(string.substring(0, slash).trim());
    	int den = halfFromCharString(string.substring(slash + 1).trim());
    	return (T) new Fraction(num, den);
    }

    return (T) new Fraction(halfFromCharString(string), 1);
  }
  
  /**
   * Maps INF, -INF and NaN to Integer.MAX_VALUE, its negation and MIN_VALUE, tries
   * Integer.parseInt, then salvages digits from what Java rejects.
   */
  private static final int halfFromCharString(String x) {
	    if (INF.equals(x)) {
	        return Integer.MAX_VALUE;
	      } else if (NINF.equals(x)) {
	        return -Integer.MAX_VALUE;
	      } else if (NAN.equals(x)) {
	        return Integer.MIN_VALUE;
	      }

	      try {
	        return Integer.parseInt(x);   // Give Java first dibs on the conversion.
	      } catch (NumberFormatException e) {
	        // Parse it ourselves, to account for stuff like:
	        // - extra characters at the end ("3 then then then")
	        // - unlimited precision ('digits+' instead of just 'integer')
	        StringBuilder sb = new StringBuilder();
	        boolean negative = false;
	        for (int i=0; i<x.length(); ++i) {
	          char ch = x.charAt(i);
	          // Digits after the first dot are ignored and a minus anywhere makes the result
	          // negative, so "-2.7" gives -2 and "a-b7" gives -7.
	          if (ch == '.') {
	            break;
	          }
	          if (ch == '-') {
	            negative = true;
	          }
	          if (ch >= '0' && ch <= '9') {
	            sb.append(ch);
	          }
	        }
	        try {
	          int n = Integer.parseInt(sb.toString());
	          return negative ? -n : n;
	        } catch (NumberFormatException e2) {
	          // No digits, or more digits than an int holds such as "99999999999", gives 0.
	          return 0;
	        }
	      }
	    }
}
