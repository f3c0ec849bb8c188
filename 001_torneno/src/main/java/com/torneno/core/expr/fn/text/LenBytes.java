/*
 * Counts a string's length in UTF-8 bytes rather than in chars, in every evaluation environment;
 * op delegates to the static lenb so the count can also be called directly.
 */
package com.torneno.core.expr.fn.text;

import com.torneno.core.CharsetConstants;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.fn.UniformIntegerFromStringNoNullCheck;

import java.util.Set;

public class LenBytes extends UniformIntegerFromStringNoNullCheck {
  public static final String FN_NAME = "lenb";

  @Override
  public Integer op(String item) {
    return lenb(item);
  }

  public static int lenb(String x) {
    // A char outside ASCII counts more than once: "é" is one char but two bytes here, so lenb
    // returns 2.
    byte[] bytes = x.getBytes(CharsetConstants.UTF8);

    return bytes.length;
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }
}
