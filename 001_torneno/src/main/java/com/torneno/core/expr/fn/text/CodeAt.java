/*
 * Returns the Unicode code point at a one-based position of a string, counting by code point so a
 * surrogate pair takes one position. A null index gives U+FFFD as an integer, null text is treated
 * as empty, and position 1 of an empty string gives 0.
 */
package com.torneno.core.expr.fn.text;

import com.torneno.core.Structure;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.fn.PublicSignature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.structure.StructureTypes;

/**
 * Returns the Unicode code for a character at the specified index of the specified text string.
 *
 * @see Char
 * @see Code
 */
public class CodeAt extends PublicSignature {
  public static final String FN_NAME = "codeat";

  /**
   * The int value of U+FFFD, 65533, returned for any invalid position.
   */
  public static final int INVALID_CODE = '\uFFFD';

  public CodeAt() {
    super(Type.INTEGER, new Type[] { Type.STRING, Type.INTEGER });
  }

  @Override
  protected Value op(boolean[] scalar, Value[] params) {
    String text = (String) params[0].getValue();
    Integer index = (Integer) params[1].getValue();
    return Type.INTEGER.valueOf(codeAt(text, index));
  }

  private static Integer codeAt(String text, Integer index) throws FunctionException {
    if (index == null)
      return INVALID_CODE;
    if (text == null) {
      text = "";
    }

    // Example: "a😀b" yields three code points, so codeat of it at 2 returns 128512 (0x1F600)
    // rather than a surrogate half.
    Integer[] codePoints = Code.getUTF16CodePoints(text);
    int length = codePoints.length;

    index = index - 1;

    if (index >= 0 && index < length) {
      return codePoints[index];
    } else if (index == 0) {
      return 0;
    } else {
      return INVALID_CODE;
    }
  }

  @Override
  public Structure analyze(StructureBindings bindings, String[] keywords, Structure... body) {
    return new StructureTypes(Type.INTEGER, Type.LIST_OF_INTEGER);
  }

}
