/*
 * Converts numbers to display strings for the cast framework. cast reads the target datatype's
 * mask and the session locale and passes them to toString. toString turns null, NaN and the
 * infinities into fixed text, sends masked values to Format.formatTextNumeric, and otherwise calls
 * castDoubleToString. castDoubleToString picks a shared static ICU DecimalFormat by magnitude:
 * significant-digit exponent notation for very large or very small values, and a fixed-digit
 * pattern otherwise. Because the formatters are shared across threads, each use locks the chosen
 * instance.
 */
package com.torneno.core.type.string;

import com.torneno.core.CoreConfiguration;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.type.Cast;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;
import com.ibm.icu.text.DecimalFormat;

import java.math.BigDecimal;
import java.util.Locale;

public class CastDouble extends Cast {
  /**
   * Configuration is read once, when the class loads; the two settings below are the defaults that
   * the one-argument castDoubleToString uses.
   */
  private static final CoreConfiguration config = ConfigurationFactory.getConfiguration(CoreConfiguration.class);
  private static final boolean includePositiveExponent = config.isExponentPositive();
  /**
   * Used as an index into posexpdfs or plainexpdfs, so only 0 to 3 select a pattern, giving that
   * many minimum exponent digits.
   */
  private static int exponentDigits=config.getExponentDigits();

  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session) {
    // A null value yields an empty string rather than null.
    if (value == null) {
      return (T) "";
    }
    // The mask stays null if the datatype lookup throws, and the number then takes the unmasked
    // path.
    String mask = null;
    try {
      mask=to.getDatatype().getMask();
    }
    catch (InvalidTypeException e){}
    
    // value must be a Number; any other object fails the cast here.
    return (T) toString((Number) value, session.getLocale(), mask);
  }


  /**
   * With neither locale nor mask, the result comes from castDoubleToString or is a special-value
   * string.
   */
  public static String toString(Number number) {
    return toString(number, null, null);
  }

  public static String toString(Number number, Locale locale) {
    return toString(number, locale, null);
  }

  public static String toString(Number number, Locale locale, String mask) {
    if (number == null) {
      return "";
    }
    // Values are widened to double first, so a long or BigDecimal with more digits than a double
    // holds loses them before formatting.
    double dvalue = number.doubleValue();
    if (Double.isNaN(dvalue))
      return "";
    if (Double.POSITIVE_INFINITY == dvalue)
      return "\u221E";
    if (Double.NEGATIVE_INFINITY == dvalue)
      return "-\u221E";
    // A non-empty mask takes precedence over the built-in patterns; locale is null when this is
    // reached through the shorter overloads.
    if (mask != null && mask.length() > 0) {
      return Format.formatTextNumeric(dvalue, mask, locale);
    }
    return castDoubleToString(dvalue);
  }

  /**
   * Exponent patterns with one mandatory and up to six optional significant digits; the E+ forms
   * always print the exponent sign, and entry n needs at least n exponent digits.
   */
  private final static DecimalFormat posexpdfs[] = {
    new DecimalFormat("@######"),
    new DecimalFormat("@######E+0"),
    new DecimalFormat("@######E+00"),
    new DecimalFormat("@######E+000")
  };

  /**
   * Same as posexpdfs, but a positive exponent carries no sign, e.g. 1.5e7 rather than 1.5e+7.
   */
  private final static DecimalFormat plainexpdfs[] = {
    new DecimalFormat("@######"),
    new DecimalFormat("@######E0"),
    new DecimalFormat("@######E00"),
    new DecimalFormat("@######E000")
  };
/**
 * Fixed-point patterns for the non-exponent range, each allowing seven significant digits; entry i
 * has i fraction digits, and the static block pairs it with rounding increment 1e-i.
 */
private final static DecimalFormat dfs [] = {
  new DecimalFormat("#######;-#######"),       //  1000000-10000000
  new DecimalFormat("######.#;-######.#"),     //   100000-1000000
  new DecimalFormat("#####.##;-#####.##"),     //    10000-100000
  new DecimalFormat("####.###;-####.###"),     //     1000-10000
  new DecimalFormat("###.####;-###.####"),     //      100-1000
  new DecimalFormat("##.#####;-##.#####"),     //       10-100
  new DecimalFormat("#.######;-#.######"),     //        1-10
  new DecimalFormat("0.#######;-0.#######"),   //      0.1-1
  new DecimalFormat("0.0#######;-0.0#######"), //     0.01-0.1
  new DecimalFormat("0.00#######;-0.00#######"),    // 0.001-0.01
  new DecimalFormat("0.000#######;-0.000#######"),  // 0.0001-0.001
  new DecimalFormat("0.0000#######;-0.0000#######"), // 0.00001-0.0001
  new DecimalFormat("0.00000#######;-0.00000#######"), // 0.000001-0.00001
  new DecimalFormat("0.000000#######;-0.000000#######"), // 0.0000001-0.000001
  new DecimalFormat("0.0000000#######;-0.0000000#######"), // 0.00000001-0.0000001
  new DecimalFormat("0.00000000#######;-0.00000000#######"), // 0.000000001-0.00000001
  new DecimalFormat("0.000000000#######;-0.000000000#######") // 0.0000000001-0.000000001
};
  //NOTE: The rounding increments used here need to match
  //the maximum fraction digits listed above
  private final static double ROUNDING_INCREMENTS[] = {
    1e0, 1e-1, 1e-2, 1e-3, 1e-4,
    1e-5, 1e-6, 1e-7, 1e-8, 1e-9,
    1e-10, 1e-11, 1e-12, 1e-13, 1e-14, 1e-15, 1e-16
  };
  //Round half up.
  private static final int ROUNDING_MODE = BigDecimal.ROUND_HALF_UP;
  private static final String MANTISSA_PATTERN = "@######";
  static {
    // Applies half-up rounding at each pattern's last fraction digit, e.g. dfs[3] gets increment
    // 0.001, so 1234.56789 prints as 1234.568.
    for(int i = 0; i < dfs.length; i++){
      DecimalFormat df = dfs[i];
      df.setRoundingMode(ROUNDING_MODE);      
      //The rounding increment corresponds to the precision of each format
      df.setRoundingIncrement(ROUNDING_INCREMENTS[i]);
    }
  }

  /**
   * Uses the configured exponent sign and exponent-digit settings.
   */
  public static String castDoubleToString(double dvalue) {
  return castDoubleToString(dvalue,includePositiveExponent,exponentDigits);
  }
  
  public static String castDoubleToString(double dvalue, boolean includePositiveExponent, int exponentDigits) {
    
    // For a value of 0.0, even though we want this to not have a decimal portion
    // (it's displayed as just "0"), we want to preserve + and -, so that 
    // -0.0 displays as -0. Therefore, we have
    // to handle 0.0 first, before the rounding code below.
    if (dvalue == 0.0) {
      // Double.toString gives "0.0" or "-0.0", so cutting at the dot returns "0" or "-0".
      String string = Double.toString(dvalue);
      int index = string.indexOf('.');
      return index >= 0 ? string.substring(0,index) : string;
    }

    // Callers going through toString never reach these branches, since it returns "", ∞ or -∞
    // first; direct callers get these short codes instead.
    if (Double.isNaN(dvalue)) {
      return "0n";
    }
    if (dvalue == Double.POSITIVE_INFINITY) {
      return "0i";
    }
    if (dvalue == Double.NEGATIVE_INFINITY) {
      return "-0i";
    }

    double avalue = Math.abs(dvalue);
    // Magnitudes that would reach eight integer digits after half-up rounding (such as 9999999.6),
    // and magnitudes below 0.0001, go to exponent form; e.g. 12345678.9, with the sign shown and
    // two exponent digits, prints 1.234568e+07.
    if (avalue > 9999999.499999998 ||
        avalue < .0001 ) {
      // Use y.yyyy x 10^mmm E(+/-)zzz
      DecimalFormat df = includePositiveExponent ? posexpdfs[exponentDigits] : plainexpdfs[exponentDigits];
      // DecimalFormat instances are not thread-safe and these are shared statics, so each instance
      // is used by one thread at a time.
      synchronized (df) {
        String string = df.format(dvalue);
        // ICU emits an upper-case E; the result switches it to a lower-case e.
        return string.replace('E','e');
      }
    }
    {
      DecimalFormat df = null;
      // Chooses the pattern whose fraction digits keep seven significant digits for the value's
      // decade, e.g. 42.5 falls in [10,100), uses dfs[5] and prints 42.5.
      if (avalue >= 1000000.0)         df = dfs[0];
      else if (avalue >= 100000.0)     df = dfs[1];
      else if (avalue >= 10000.0)      df = dfs[2];
      else if (avalue >= 1000.0)       df = dfs[3];
      else if (avalue >= 100.0)        df = dfs[4];
      else if (avalue >= 10.0)         df = dfs[5];
      else if (avalue >= 1.0)          df = dfs[6];
      else if (avalue >= 0.1)          df = dfs[7];
      else if (avalue >= 0.01)         df = dfs[8];
      else if (avalue >= 0.001)        df = dfs[9];
      else if (avalue >= 0.0001)       df = dfs[10];
      else if (avalue >= 0.00001)      df = dfs[11];
      else if (avalue >= 0.000001)     df = dfs[12];
      else if (avalue >= 0.0000001)    df = dfs[13];
      else if (avalue >= 0.00000001)   df = dfs[14];
      else if (avalue >= 0.000000001)  df = dfs[15];
      else if (avalue >= 0.0000000001) df = dfs[16];
      else                             df = dfs[17];

      // Negative values use each pattern's negative subpattern, so only the leading minus differs.
      synchronized (df) {
        return df.format(dvalue);
      }
    }
  }
}
