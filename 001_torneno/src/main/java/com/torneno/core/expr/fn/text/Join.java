/*
 * Joins the non-empty strings of a list with a delimiter, skipping null and empty entries so that
 * no delimiters are doubled. When the script gives no delimiter, the list separator of the
 * session's locale, taken from Localization, is used instead.
 */
package com.torneno.core.expr.fn.text;

import com.torneno.core.Localization;
import com.torneno.core.Structure;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.fn.PublicSignature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.structure.StructureTypes;

import java.util.Locale;
import java.util.Set;

public class Join extends PublicSignature {
  public static final String FN_NAME = "joinarray";

  /**
   * join compares this object by reference, so only this exact instance, not any equal string,
   * selects the locale's list separator.
   */
  private static final String LOCAL_DELIMITER_SENTINEL = new String(new char[] {',', ' '});

  public Join() {
    this(LOCAL_DELIMITER_SENTINEL);
  }

  /**
   * Any other default string is used literally as the delimiter, since it is not the sentinel
   * instance.
   */
  public Join(String defaultDelimiter) {
    super(Type.STRING, new Type[] { Type.LIST_OF_STRING, Type.STRING }, new boolean[] {true, false});
    setDefaultParameters(null, Type.STRING.valueOf(defaultDelimiter));
  }

  @Override
  protected Value op(boolean[] uniform, Value[] value, AppianScriptContext context) {
    String[] text = (String[]) value[0].getValue();
    String delimiter = (String) value[1].getValue();
    return Type.STRING.valueOf(Join.join(text, delimiter, context.getSession().getLocale(), context.getExpressionEnvironment().getLocalization()));
  }

  public static String join(String[] text, String delimiter, Locale locale, Localization localization) {
    locale = localization.validateLocale(locale);
    StringBuilder sb = new StringBuilder();
    if (delimiter == LOCAL_DELIMITER_SENTINEL) {
      delimiter = localization.getList(locale);
    }
    if (text != null) {
      // printing turns true at the first kept entry, so delimiters go only between kept entries:
      // ["a", "", null, "b"] with "-" gives "a-b".
      boolean printing = false;
      for (int i = 0, i_len = text.length; i < i_len; i++) {
        String d = text[i];
        if (d != null && d.length() > 0) {
          if (printing) {
            sb.append(delimiter);
          } else {
            printing = true;
          }
          sb.append(d);
        }
      }
    }
    return sb.toString();
  }

  @Override
  public Structure analyze(StructureBindings bindings, String[] keywords, Structure... body) {
    return new StructureTypes(Type.STRING, Type.LIST_OF_STRING);
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }
}
