/*
 * Builds initials by keeping only the uppercase characters of a string, in their order; op
 * delegates to the static initials, and a null input gives null.
 */
package com.torneno.core.expr.fn.text;

import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.fn.UniformStringNoNullCheck;

import java.util.Set;

public class Initials extends UniformStringNoNullCheck {

  public static final String FN_NAME = "initials";

  @Override
  public String op(String item) {
    return initials(item);
  }

  public static String initials(String x) {
    if (x == null) {
      return null;
    }

    StringBuilder sb = new StringBuilder();
    int len = x.length();

    for (int i = 0; i < len; i++) {
      char c = x.charAt(i);
      // Each char is tested on its own, so "Hello World" gives "HW" and a lowercase word such as
      // "von" adds nothing.
      if (Character.isUpperCase(c)) {
        sb.append(c);
      }
    }

    return sb.toString();
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }
}
