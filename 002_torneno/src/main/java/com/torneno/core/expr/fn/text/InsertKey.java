package com.torneno.core.expr.fn.text;

import com.torneno.core.Structure;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.fn.Signature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.structure.StructureTypes;

public class InsertKey extends Signature {

  public static final String DEFAULT_START_DELIMITER = "";
  public static final String DEFAULT_END_DELIMITER = "";

  public InsertKey() {
    // The first parameter is taken as a whole list; the delimiters are scalars.
    super(Type.STRING, new Type[] { Type.LIST_OF_STRING, Type.STRING, Type.STRING }, new boolean[] { true, false, false });
    setDefaultParameters(null, Type.STRING.valueOf(DEFAULT_START_DELIMITER), Type.STRING.valueOf(DEFAULT_END_DELIMITER));
  }

  @Override
  protected Value op(boolean[] scalar, Value[] params, AppianScriptContext context) {
    String[] text = (String[]) params[0].getValue();
    String startDelimiter = (String) params[1].getValue();
    String endDelimiter = (String) params[2].getValue();

    return Type.STRING.valueOf(insertkey(text, startDelimiter, endDelimiter));
  }

  /**
   * This function is the opposite of the Extract function. It takes an array of strings (the same sort of list Extract generates) and
   * joins the non-null items into one string. For example,
   * <dir>
   * insertkey( list("34", "13"))
   * </dir>
   * returns: "3413"
   *
   * @param text - the strings to build a composite string from
   * @return - the composite string
   */
  public static String insertkey(String[] text) {
    return insertkey(text, DEFAULT_START_DELIMITER, DEFAULT_END_DELIMITER);
  }

  /**
   * This function is the opposite of the Extract function. It takes an array of strings (the same sort of list Extract generates) and
   * joins the non-null items into one string, wrapping each item in the start and end delimiters. For example,
   * <dir>
   * insertkey( list("34", "13"), "[", "]")
   * </dir>
   * returns: "[34][13]"
   *
   * @param text - the strings to build a composite string from
   * @return - the composite string
   */
  public static String insertkey(String[] text, String startDelimiter, String endDelimiter) {
    // Null or empty delimiters become "", so the items are joined with no wrapping.
    if ((startDelimiter == null) || (startDelimiter.length() == 0)) {
      startDelimiter = DEFAULT_START_DELIMITER;
    }

    if ((endDelimiter == null) || (endDelimiter.length() == 0)) {
      endDelimiter = DEFAULT_END_DELIMITER;
    }

    StringBuilder sb = new StringBuilder();
    // A null array yields "".
    if (text != null) {
      int length = text.length;
      for (int i = 0; i < length; i++) {
        // Null items are skipped, but empty strings are still wrapped: {"a", null, ""} with "["
        // and "]" gives "[a][]".
        if (text[i] != null) {
          sb.append(startDelimiter).append(text[i]).append(endDelimiter);
        }
      }
    }
    return sb.toString();
  }

  @Override
  public Structure analyze(StructureBindings bindings, String[] keywords, Structure... body) {
    return new StructureTypes(Type.STRING, Type.LIST_OF_STRING);
  }
}
