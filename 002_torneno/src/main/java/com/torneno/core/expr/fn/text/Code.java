package com.torneno.core.expr.fn.text;

import com.torneno.core.Structure;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.fn.Signature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.structure.StructureType;

/**
 * Returns the Unicode code points of a string.
 */
public class Code extends Signature {

  public Code() {
    super(Type.LIST_OF_INTEGER, new Type[] { Type.STRING });
  }

  @Override
  protected Value op(boolean[] scalar, Value[] params) {
    final String text = (String) params[0].getValue();
    return Type.LIST_OF_INTEGER.valueOf(code(text));
  }

  /**
   * Returns an array of integers containing the code points of a string. A null string is treated as empty.
   */
  private static Integer[] code(String text) {

    if (text == null) {
      text = "";
    }
    return getUTF16CodePoints(text);
  }

  /**
   * Returns the unicode codepoints of the UTF-16 input string, with surrogate pairs combined into one codepoint.
   */
  static Integer[] getUTF16CodePoints(String text) {
    int length = text.length();
    // counts the number of unicode codepoints in the text
    int numberOfCodePoints = Character.codePointCount(text, 0, length);
    Integer[] codePoints = new Integer[numberOfCodePoints];
    int index = 0;
    // Steps by 1 or 2 chars. For example, "a" followed by U+1F600 is 3 chars long and gives 2 code
    // points, 97 and 128512; an unpaired surrogate is returned as its own value.
    for (int i = 0; i < length;) {
      int codepoint = text.codePointAt(i);
      codePoints[index] = codepoint;
      i += Character.charCount(codepoint);
      index++;
    }
    return codePoints;
  }

  @Override
  public Structure analyze(StructureBindings bindings, String[] keywords, Structure... body) {
    return new StructureType(Type.LIST_OF_INTEGER);
  }
}
