package com.torneno.core.expr.fn.text;

import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.fn.UniformStringNoNullCheck;

import java.util.Set;

/**
 * Removes the characters that cannot be printed and all white space from text.
 *
 * @see com.torneno.core.expr.fn.text.StripWith
 */
public class Strip extends UniformStringNoNullCheck {

  public static final String FN_NAME = "strip";

  @Override
  public String op(String item) {
    return strip(item, null);
  }

  /**
   * Removes from text every character that appears in disallowed. With disallowed null, removes
   * control characters and white space. A null text gives null.
   */
  public static String strip(String text, String disallowed) {
    if (text == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder(text.length());
    for (int i = 0; i < text.length(); i++) {
      char ch = text.charAt(i);
      boolean removed = disallowed == null
          ? Character.isISOControl(ch) || Character.isWhitespace(ch) || Character.isSpaceChar(ch)
          : disallowed.indexOf(ch) >= 0;
      if (!removed) {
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
