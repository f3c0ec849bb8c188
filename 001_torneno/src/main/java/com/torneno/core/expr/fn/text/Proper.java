/*
 * Implements the proper function, which title-cases text. Each lower-case character that follows
 * whitespace is upper-cased, and every other upper-case letter is lower-cased. op delegates to the
 * static proper, which returns null for null input.
 */
package com.torneno.core.expr.fn.text;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.fn.UniformStringNoNullCheck;

import java.util.Set;

public class Proper extends UniformStringNoNullCheck {

  public static final String FN_NAME = "proper";

  @Override
  public String op(String s, AppianScriptContext context) {
    return proper(s);
  }

  public static String proper(String x) {
    if (x == null) {
      return null;
    }

    int l = x.length();
    StringBuilder b = new StringBuilder(l);

    // Seeded with a space so that the first character counts as the start of a word. Example:
    // "hELLO wORLD" becomes "Hello World".
    char lk = ' ';
    for (int i = 0; i < l; ++i) {
      char c = x.charAt(i);
      if (Character.isWhitespace(lk)) {
        if (Character.isLowerCase(c)) {
          b.append(Character.toUpperCase(c));
        } else {
          b.append(c);
        }
      } else {
        if (Character.isUpperCase(c)) {
          b.append(Character.toLowerCase(c));
        } else {
          b.append(c);
        }
      }
      lk = c;
    }

    return b.toString();
  }

  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }
}
