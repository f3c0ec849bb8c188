/*
 * Formats a double as Swiss francs by overriding DoubleFormatter hooks. It supplies a "CHF "
 * prefix, N/A text for missing values, a template with positive and negative patterns, and a
 * Swiss-franc flag on the decimal builder. It declares four keyword arguments and is supported in
 * every evaluation environment.
 */
package com.torneno.core.expr.fn.currency;

import com.torneno.core.Constants;
import com.torneno.core.DecimalFlavor;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.DoubleFormatter;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Set;

/**
 * <p>Formatter for Swiss Francs
 *
 */
public class SwissFranc extends DoubleFormatter {
  public static final String FN_NAME = "swissFranc";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);
  private static final String CURRENCY = "CHF ";
  /**
   * Default for the fourth argument, showPrefixSymbol, which is false.
   */
  private static final Value DEFAULT_PREFIX_SYMBOL = Type.BOOLEAN.valueOf(Constants.BOOLEAN_FALSE);
  private static final String KEYWORDS[] = new String[] {"number", "decimals", "noApostrophes", "showPrefixSymbol", };

  /**
   * Signature, defaults and keywords line up by position: number, decimals, noApostrophes,
   * showPrefixSymbol. The number argument alone gets no default.
   */
  public SwissFranc() {
    setSignature(Type.DOUBLE, Type.INTEGER, Type.BOOLEAN, Type.BOOLEAN);
    setDefaultParameters(null, DEFAULT_NUM_PLACES, DEFAULT_SKIP_COMMAS, DEFAULT_PREFIX_SYMBOL);
    setKeywords(KEYWORDS);
  }
    
  /**
   * @return the prefix used
   */
  @Override
  protected String getPrefix() {
    return CURRENCY;
  }

  @Override
  protected String naString() {
    return "N/A";
  }

  @Override
  protected String negativeNaString() {
    // The negative missing-value text is na() with a leading minus.
    return "-" + na();
  }

  @Override
  protected String getFormatTemplate() {
    // Two patterns split by a semicolon: the first for non-negative values, the second adds a
    // minus before the same ${format} placeholder.
    return "${format};-${format}";
  }

  @Override
  protected DecimalFlavor.Builder customize(DecimalFlavor.Builder builder) {
    // Only the Swiss-franc flag on the builder is changed here.
    return builder.swissFranc(true);
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }
}
