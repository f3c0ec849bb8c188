package com.torneno.core.expr.fn.text;

import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.fn.UniformStringNoNullCheck;

import java.util.Set;

/**
 * <b>Trim</b> is a <i>Uniform Function</i>
 * that takes a string and returns the string with leading and trailing
 * spaces removed, and runs of repeated spaces collapsed to a single space.
 */
public class Trim extends UniformStringNoNullCheck {
  public static final String FN_NAME = "trim";

  @Override
  public String op(String item) {
    StringBuilder sb = new StringBuilder();
    // Starting false drops leading spaces. Resetting after each kept space collapses runs, so "  a
    // b  " becomes "a b".
    boolean whitespaceOkay = false;

    int length = item.length();
    // Trailing spaces are cut first so no single space is left after the last word. Only ' '
    // counts; tabs and newlines are kept.
    while (0 < length && ' ' == item.charAt(length - 1)) {
      length--;
    }

    for (int i = 0; i < length; ++i) {
      char ch = item.charAt(i);
      if (ch == ' ') {
        if (whitespaceOkay) {
          sb.append(ch);
          whitespaceOkay = false;
        }
      } else {
        sb.append(ch);
        whitespaceOkay = true;
      }
    }
    return sb.toString();
  }

  @Override public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }
}
