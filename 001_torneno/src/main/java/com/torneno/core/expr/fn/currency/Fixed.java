/*
 * Supplies DoubleFormatter hooks for the fixed function. Its template has two ';'-separated parts,
 * the second repeating the format after a '-'. Its negative N/A text is a '-' followed by the
 * abstract prefix, "N/A" and the postfix.
 */
package com.torneno.core.expr.fn.currency;

import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.fn.DoubleFormatter;

import java.util.Set;

public class Fixed extends DoubleFormatter {

  public static final String FN_NAME = "fixed";

  public Fixed() {
    super();
  }

  @Override
  protected String getFormatTemplate() {
    return "${format};-${format}";
  }

  @Override
  protected String negativeNaString() {
    return "-" + getAbstractPrefix() + "N/A" + getPostfix();
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }
}
