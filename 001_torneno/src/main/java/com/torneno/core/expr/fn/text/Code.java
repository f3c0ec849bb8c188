package com.torneno.core.expr.fn.text;

import com.torneno.core.Structure;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.fn.PublicSignature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.structure.StructureType;

import java.util.Set;

/**
 * @see Char
 * @see CodeAt
 */
public class Code extends PublicSignature {
  public static final String FN_NAME = "code";

  public Code() {
    super(Type.LIST_OF_INTEGER, new Type[] { Type.STRING });
  }

  @Override
  protected Value op(boolean[] scalar, Value[] params) {
    String text = (String) params[0].getValue();
    return Type.LIST_OF_INTEGER.valueOf(code(text));
  }

  /**
   * Null text is treated as empty and yields an empty array.
   */
  private static Integer[] code(String text) {
    if (text == null) {
      text = "";
    }
    return getUTF16CodePoints(text);
  }

  /**
   * Returns an array of all the code points in a string (interpreted as a UTF16 encoded string)
   * @param text the text to convert into an array of code points
   * @return an array of code points represented by the input text
   */
  static Integer[] getUTF16CodePoints(String text) {
    int length = text.length();
    int numberOfCodePoints = Character.codePointCount(text, 0, length);
    Integer[] codePoints = new Integer[numberOfCodePoints];
    
    // Go through the string, code point by code point, and store them in the array
    for (int i = 0, j = 0; i < length; ) {
      int codepoint = text.codePointAt(i);
      codePoints[j] = codepoint;
      // Steps 2 chars for a surrogate pair and 1 otherwise, which keeps j below
      // numberOfCodePoints.
      i += Character.charCount(codepoint);
      j++;
    }

    return codePoints;
  }

  @Override
  public Structure analyze(StructureBindings bindings, String[] keywords, Structure... body) {
    return new StructureType(Type.LIST_OF_INTEGER);
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }
}
