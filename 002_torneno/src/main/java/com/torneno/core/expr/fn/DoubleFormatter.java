/*
 * Turns a double argument into display text, with an optional count of decimal places (default 2)
 * and a flag that drops digit grouping. eval returns the bare symbol when called with no
 * arguments. Otherwise op validates the places, maps null, NaN and infinities to fixed N/A
 * strings, and drops digits below the requested magnitude when places is zero or less. It then
 * formats through an ICU DecimalFormat built by format. Subclasses shape every output through
 * getPrefix, getAbstractPrefix and getPostfix, and built formats are cached per instance in
 * formatters, keyed by Spec.
 */
package com.torneno.core.expr.fn;

import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.ibm.icu.text.DecimalFormat;

import java.util.HashMap;
import java.util.Map;

/**
 * Base class for formatting double values to {@link String}s.
 * <p>
 * Accepts a Double to convert to a String. Also accepts an integer number of decimal places and a boolean flag.
 */
public abstract class DoubleFormatter extends Signature implements Constants {

  /**
   * hasTilde compares against this: a count of 17 or more integer-plus-decimal digits gets the
   * tilde prefix.
   */
  private static final int TILDE_MAX_DIGITS = 16;
  /**
   * These are inclusive bounds on the places argument; op throws for anything outside them, except
   * Integer.MIN_VALUE, which op treats as no value.
   */
  private static final int MAX_DECIMAL_PLACES = 50;
  private static final int MIN_DECIMAL_PLACES = -50;

  /**
   * Defaults for the second and third parameters, registered in the constructor; the first
   * parameter, the number, gets no default.
   */
  private static final Value DEFAULT_NUM_PLACES = Type.INTEGER.valueOf(Integer.valueOf(2));
  private static final Value DEFAULT_SKIP_COMMAS = Type.BOOLEAN.valueOf(BOOLEAN_FALSE);

  /**
   * Built at field initialisation from the overridable prefix and postfix hooks, so subclass
   * overrides shape these stored results.
   */
  private final Value<String> defaultSymbol = Type.STRING.valueOf(getAbstractPrefix() + getPostfix());
  private final Value<String> na = Type.STRING.valueOf(naString());
  private final Value<String> negativeNa = Type.STRING.valueOf(negativeNaString());

  /**
   * Per-instance cache: each distinct Spec builds its DecimalFormat once and reuses it on later
   * calls.
   */
  private Map<Spec, DecimalFormat> formatters = new HashMap<Spec, DecimalFormat>();

  public DoubleFormatter() {
    super(Type.STRING, new Type[] { Type.DOUBLE, Type.INTEGER, Type.BOOLEAN });
    setDefaultParameters(null, DEFAULT_NUM_PLACES, DEFAULT_SKIP_COMMAS);
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    // With no arguments at all, the function yields its prefix and postfix joined, without any
    // number.
    if (value.length == 0) {
      return defaultSymbol();
    }
    return super.eval(evalPath, value, context);
  }

  @Override
  protected Value op(boolean[] scalar, Value[] params, AppianScriptContext context) {
    Integer places = (Integer) params[1].getValue();
    if (places != null) {
      final int iplaces = places.intValue();
      // Integer.MIN_VALUE is read as a missing places value, which later produces the default
      // symbol instead of an exception.
      if (iplaces == Integer.MIN_VALUE) {
        places = null;
      } else if (iplaces < MIN_DECIMAL_PLACES || iplaces > MAX_DECIMAL_PLACES) {
        throw new IllegalArgumentException(iplaces + " is an invalid number of decimals. The number of decimals must be between " + MIN_DECIMAL_PLACES + " and " + MAX_DECIMAL_PLACES + ".");
      }
    }

    Double number = (Double) params[0].getValue();

    // Null, NaN and positive infinity all render as the N/A text; negative infinity gets the
    // bracketed form below.
    if (number == null || number.isNaN() || number == Double.POSITIVE_INFINITY) {
      return na();
    }

    if (number == Double.NEGATIVE_INFINITY) {
      return negativeNa();
    }

    boolean skipCommas;
    Integer skipCommasValue = (Integer) params[2].getValue();

    // Checked only after the N/A cases, so a null number still shows N/A even when places is
    // missing.
    if (places == null) {
      return defaultSymbol();
    }
    int place = places.intValue();
    // For zero or negative places, digits below 10^-places are dropped, and adding 0.5 before
    // floor rounds pow's result to a whole number. Places -2 gives s = floor(100.5) = 100, so
    // 1234.5 becomes floor(1234.5 - 34.5) = 1200; places 0 gives s = 1, turning 12.7 into 12.
    if (place <= 0) {
      // truncate the number to the requested magnitude
      double s = Math.floor(0.5+Math.pow(10.0, -places));
      number = Double.valueOf(Math.floor(number-(number%s)));
    }

    // A null flag means grouping is skipped; otherwise any nonzero value skips it and zero keeps
    // the comma separators.
    skipCommas = true;
    if (skipCommasValue != null) {
      skipCommas = skipCommasValue != 0;
    }

    boolean tilde = hasTilde(number, place);
    // The key holds every pattern input; the number itself affects the pattern only through the
    // tilde flag.
    Spec spec = new Spec(place, skipCommas, tilde);
    DecimalFormat format = formatters.get(spec);
    if (format == null) {
      format = format(number, place, skipCommas, tilde);
      formatters.put(spec, format);
    }

    return Type.STRING.valueOf(format.format(number));
  }

  /**
   * Checks to see whether the number has more than the max digits to determine whether to apply a tilde prefix.
   *
   * @param number
   * @param places
   * @return true if precision is > max digits
   */
  private boolean hasTilde(double number, int places) {
    double absNum = Math.abs(number);

    // numbers up to 1 count as a single digit
    int precision = 1;

    // Counts integer digits plus positive decimal places: 1e15 with 2 places gives (int) 15 + 1 +
    // 2 = 18, above 16, so a tilde is added; 12345.6 with 2 places gives 4 + 1 + 2 = 7.
    if (absNum > 1) {
      precision = (int) Math.log10(absNum) + 1;
    }

    if (places > 0) {
      precision += places;
    }

    return precision > TILDE_MAX_DIGITS;
  }

  protected Value<String> na() {
    return na;
  }

  protected String naString() {
    return getAbstractPrefix() + getPostfix() + "N/A";
  }

  protected Value<String> negativeNa() {
    return negativeNa;
  }

  protected String negativeNaString() {
    // Mirrors withNegativeFormat by wrapping the symbol and N/A text in parentheses.
    return "(" + getAbstractPrefix() + "N/A" + getPostfix() + ")";
  }

  /**
   * Builds an ICU pattern such as "###,##0.00" for 2 places with grouping. Without grouping it
   * uses "##0", it adds no decimal point for places of zero or below, and it puts a leading "~"
   * when tilde is set.
   */
  protected DecimalFormat format(double number, int places, boolean skipCommas, boolean tilde) {
    StringBuilder sb = new StringBuilder();
    if (tilde) {
      sb.append("~");
    }
    if (skipCommas) {
      sb.append("##0");
    } else {
      sb.append("###,##0");
    }
    if (places > 0) {
      sb.append('.');
      for (int i = 0; i < places; ++i) {
        sb.append('0');
      }
    }
    // The negative subpattern after ';' repeats the full pattern in parentheses, so negatives
    // print as (1,234.50) rather than with a minus sign.
    String format = withNegativeFormat(getPrefix() + sb.toString() + getPostfix());
    return new DecimalFormat(format);
  }

  protected String withNegativeFormat(String format) {
    return format + ";(" + format + ")";
  }

  protected String getPrefix() {
    return "";
  }

  /**
   * Prefix used for the default symbol and the N/A strings. Defaults to {@link #getPrefix()}.
   */
  protected String getAbstractPrefix() {
    return getPrefix();
  }

  protected String getPostfix() {
    return "";
  }

  protected Value defaultSymbol() {
    return defaultSymbol;
  }

  /**
   * Cache key for formatters; equals compares all three fields, so calls with the same places,
   * grouping choice and tilde share one DecimalFormat.
   */
  public static class Spec {
    private int places;
    private boolean skipCommas;
    private boolean tilde;

    public Spec(int places, boolean skipCommas, boolean tilde) {
      this.places = places;
      this.skipCommas = skipCommas;
      this.tilde = tilde;
    }

    @Override
    public boolean equals(Object o) {
      if (!(o instanceof Spec)) {
        return false;
      }
      Spec other = (Spec) o;
      return this.places == other.places && this.skipCommas == other.skipCommas && this.tilde == other.tilde;
    }

    @Override
    public int hashCode() {
      // Each flag combination adds a distinct offset: places 2 with grouping and no tilde hashes
      // to 2 + 1000 + 3000 = 4002.
      return places + (skipCommas ? 0 : 1000) + (tilde ? 2000 : 3000);
    }
  }

}
