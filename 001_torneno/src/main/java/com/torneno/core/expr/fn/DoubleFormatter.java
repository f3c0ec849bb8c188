/*
 * Formats a double as a localized string with a chosen number of decimal places and an optional
 * prefix and postfix. op checks places first, then maps null, NaN and infinite numbers to fixed
 * N/A strings, and cuts off digits when places is zero or negative. It then passes a
 * DecimalFlavor, built from the overridable prefix, postfix, template and customize hooks, to the
 * localization's formatDecimal. Each instance builds its default symbol and N/A strings once from
 * those same hooks.
 */
package com.torneno.core.expr.fn;

import com.torneno.core.Constants;
import com.torneno.core.DecimalFlavor;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public abstract class DoubleFormatter extends PublicSignature {
  private static final int TILDE_MAX_DIGITS = 16;
  private static final int MAX_DECIMAL_PLACES = 50;
  private static final int MIN_DECIMAL_PLACES = -50;
  protected final static Value DEFAULT_NUM_PLACES = Type.INTEGER.valueOf(2);
  protected final static Value DEFAULT_SKIP_COMMAS = Type.BOOLEAN.valueOf(Constants.BOOLEAN_FALSE);
  /**
   * These are built in field initializers while this class constructs. Overrides of
   * getAbstractPrefix, getPostfix, naString and negativeNaString therefore run before any subclass
   * field is set, and must not read subclass state.
   */
  private final Value<String> defaultSymbol = Type.STRING.valueOf(getAbstractPrefix() + getPostfix());
  private final Value<String> na = Type.STRING.valueOf(naString());
  private final Value<String> negativeNa = Type.STRING.valueOf(negativeNaString());

  public DoubleFormatter() {
    super(Type.STRING, new Type[] { Type.DOUBLE, Type.INTEGER, Type.BOOLEAN });
    // The number has no default, places defaults to 2 and skipCommas to false.
    setDefaultParameters(null, DEFAULT_NUM_PLACES, DEFAULT_SKIP_COMMAS);
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    // without a number argument, return the default symbol
    if (value.length == 0) {
      return defaultSymbol();
    }
    return super.eval(evalPath, value, context);
  }

  @Override
  protected Value op(boolean[] scalar, Value[] params, AppianScriptContext context) {
    Integer places = (Integer) params[1].getValue();
    if (places != null) {
      int iplaces = places;
      // Integer.MIN_VALUE counts as an absent places argument, so once the N/A checks pass the
      // call returns the default symbol instead of a number.
      if (iplaces == Integer.MIN_VALUE) {
        places = null;
      } else if (iplaces < -MAX_DECIMAL_PLACES || iplaces > MAX_DECIMAL_PLACES) {
        // The range is checked before the number, so an out-of-range places throws even when the
        // number is null.
        throw new IllegalArgumentException(iplaces
          + " is an invalid number of decimals. The number of decimals must be"
          + " between " + MIN_DECIMAL_PLACES + " and " + MAX_DECIMAL_PLACES + ".");
      }
    }

    Double number = (Double) params[0].getValue();
    if (number == null || number.isNaN() || number.doubleValue() == Double.POSITIVE_INFINITY) {
      return na();
    }
    if (number.doubleValue() == Double.NEGATIVE_INFINITY) {
        return negativeNa();
    }
    // Booleans arrive as Integer: any nonzero value means true, and null means false.
    Integer skipCommasValue = (Integer) params[2].getValue();
    if (places == null) {
      return defaultSymbol();
    }
    // negative rounding levels "floor" off the digits to the right of the radix point
    int place = places;
    if (place <= 0) {
      // 10^-place is used as the rollover point
      // e.g. place -1 has ten as the rollover point
      // place -2 with a rollover point of 100, etc
      // digits below the rollover point and past the radix point are discarded
      double s = Math.floor(0.5 + (Math.pow(10, -places)));
      // for place 0 the rollover point is 1
      number = Math.floor(number - number % s);
    }
    boolean skipCommas = false;
    if (skipCommasValue != null) {
      skipCommas = skipCommasValue.intValue() != 0;
    }
    Integer showPrefixSymbolValue = null;
    // An optional fourth parameter hides the prefix symbol when it is zero; when it is absent or
    // null, the symbol is shown.
    if (params.length > 3) {
      showPrefixSymbolValue = (Integer) params[3].getValue();
    }
    boolean showPrefixSymbol = true;
    if (showPrefixSymbolValue != null) {
      showPrefixSymbol = showPrefixSymbolValue.intValue() != 0;
    }

    boolean tilde = hasTilde(number, place);
    DecimalFlavor.Builder flavorBuilder = DecimalFlavor.builder().place(place).skipCommas(skipCommas)
        .withTilde(tilde).showPrefixSymbol(showPrefixSymbol)
        .prefix(getPrefix()).postfix(getPostfix()).formatTemplate(getFormatTemplate());
    DecimalFlavor flavor = customize(flavorBuilder).build();
    return Type.STRING.valueOf(context.getExpressionEnvironment().getLocalization().formatDecimal(number, flavor));
  }
  
  /**
   * Adds the integer digit count to any positive places and flags totals above 16. For example,
   * 123456789012345 has a log10 of about 14.09, giving 15 digits; with 2 places the total is 17,
   * so the result gets a tilde. Magnitudes up to 1 count as one digit.
   */
  private boolean hasTilde(double number, int places) {
    double absNum = Math.abs(number);
    int precision = 1;
    if (absNum > 1) {
      precision = (int) Math.log10(absNum) + 1;
    }
    if (places > 0) {
      precision += places;
    }
    return precision > TILDE_MAX_DIGITS;
  }

  /**
   * Value returned when the number is null, NaN or positive infinity.
   * @return the N/A value
   */
  protected Value<String> na() {
    return na;
  }
  /**
   * With a prefix of "$" and no postfix this gives "$N/A", and negativeNaString gives "($N/A)".
   */
  protected String naString() {
    return getAbstractPrefix() + getPostfix() + "N/A";
  }
  
  protected Value<String> negativeNa() {
    return negativeNa;
  }

  protected String negativeNaString() {
    return "(" + getAbstractPrefix() + "N/A" + getPostfix() + ")";
  }

  protected String getFormatTemplate() {
    return "${format};(${format})";
  }

  protected String getPrefix() {
    return "";
  }

  /**
   * Used only for the default symbol and the N/A text, while op gives getPrefix to the flavor.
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

  /*
   * Allow formatter to add attributes to the flavor
   */
  protected DecimalFlavor.Builder customize(DecimalFlavor.Builder builder) {
    return builder;
  }
}
