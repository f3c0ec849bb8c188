package com.torneno.core.expr.fn.text;

import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.fn.UniformStringNoNullCheck;

import java.util.Set;

/**
 * Removes the characters that cannot be printed (control characters) from text.
 *
 * @see com.torneno.core.expr.fn.text.CleanWith
 */
public class Clean extends UniformStringNoNullCheck {

  public static final String FN_NAME = "clean";

  @Override
  public String op(String item) {
    return clean(item, null);
  }

  /**
   * Keeps only the characters of text that appear in allowed. With allowed null, keeps every
   * character that can be printed. A null text gives null.
   */
  public static String clean(String text, String allowed) {
    if (text == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder(text.length());
    for (int i = 0; i < text.length(); i++) {
      char ch = text.charAt(i);
      if (allowed == null ? !Character.isISOControl(ch) : allowed.indexOf(ch) >= 0) {
        sb.append(ch);
      }
    }
    return sb.toString();
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }
}
