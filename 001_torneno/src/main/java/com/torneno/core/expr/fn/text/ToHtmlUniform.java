package com.torneno.core.expr.fn.text;

import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.fn.UniformStringNoNullCheck;

import java.util.Set;

/**
 * Converts plain text to HTML: the characters HTML reserves become entities and line breaks become
 * {@code <br>}. The reverse of {@link FromHtmlUniform}.
 */
public class ToHtmlUniform extends UniformStringNoNullCheck {
  public static final String FN_NAME = "tohtmluniform";

  @Override
  public String op(String item) {
    return tohtml(item);
  }

  /**
   * For example the text a, less-than, b, newline, c gives {@code a&lt;b<br>c}. A carriage return
   * before a newline is dropped. A null text gives null.
   */
  public static String tohtml(String x) {
    if (x == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder(x.length());
    for (int i = 0; i < x.length(); i++) {
      char ch = x.charAt(i);
      switch (ch) {
        case '&':
          sb.append("&amp;");
          break;
        case '<':
          sb.append("&lt;");
          break;
        case '>':
          sb.append("&gt;");
          break;
        case '\r':
          if (i + 1 < x.length() && x.charAt(i + 1) == '\n') {
            break;
          }
          sb.append("<br>");
          break;
        case '\n':
          sb.append("<br>");
          break;
        default:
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
