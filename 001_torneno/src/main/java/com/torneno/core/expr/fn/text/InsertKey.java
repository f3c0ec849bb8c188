/*
 * Concatenates the non-null strings of a list, each wrapped between a start and an end delimiter.
 * op unpacks the three script parameters and calls the static insertkey, which the one-argument
 * overload also reaches with the default delimiters. The constructor marks only the first
 * parameter as a list and gives both delimiters defaults, so scripts may omit them.
 */
package com.torneno.core.expr.fn.text;

import com.torneno.core.Structure;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.fn.PublicSignature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.structure.StructureTypes;

import java.util.Set;

/**
 * Create a string containing "keys" for all non-null values in inputs.
 */
public class InsertKey extends PublicSignature {

  public static final String FN_NAME = "insertkey";

  public static final String DEFAULT_START_DELIMITER = "";
  public static final String DEFAULT_END_DELIMITER = "";

  public InsertKey() {
    super(Type.STRING, new Type[]{Type.LIST_OF_STRING, Type.STRING, Type.STRING}, new boolean[]{true, false, false});
    setDefaultParameters(null, Type.STRING.valueOf(DEFAULT_START_DELIMITER), Type.STRING.valueOf(DEFAULT_END_DELIMITER));
  }

  @Override
  protected Value op(boolean[] scalar, Value[] params, AppianScriptContext context) {
    String[] text = (String[]) params[0].getValue();
    String startDelimiter = (String) params[1].getValue();
    String endDelimiter = (String) params[2].getValue();
    return Type.STRING.valueOf(insertkey(text, startDelimiter, endDelimiter));
  }

  public static String insertkey(String[] text) {
    return insertkey(text, DEFAULT_START_DELIMITER, DEFAULT_END_DELIMITER);
  }

  public static String insertkey(String[] text, String startDelimiter, String endDelimiter) {

    // A null or empty delimiter falls back to the default, so ["a", null, "b"] with "[" and "]"
    // gives "[a][b]", and with no delimiters it gives "ab".
    if (startDelimiter == null || startDelimiter.length() == 0) {
      startDelimiter = DEFAULT_START_DELIMITER;
    }

    if (endDelimiter == null || endDelimiter.length() == 0) {
      endDelimiter = DEFAULT_END_DELIMITER;
    }

    StringBuilder sb = new StringBuilder();

    // A null list yields an empty string rather than failing.
    if (text != null) {
      for (int i = 0, i_len = text.length; i < i_len; i++) {
        // Null entries are skipped, so they add no delimiters at all, while an empty string still
        // adds its start and end delimiters.
        if (text[i] != null) {
          sb.append(startDelimiter)
              .append(text[i])
              .append(endDelimiter);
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
