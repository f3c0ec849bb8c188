package com.torneno.core.expr.fn.text;

import com.torneno.core.Structure;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.fn.Signature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.structure.StructureTypes;

/**
 * Returns the unicode codepoint at the given position in the input string, counting surrogate pairs as one codepoint.
 */
public class CodeAt extends Signature {

  public static final int INVALID_CODE = 0xFFFD;

  public CodeAt() {
    super(Type.INTEGER, new Type[] { Type.STRING, Type.INTEGER });
  }

  @Override
  protected Value op(boolean[] scalar, Value[] params) {
    String text = (String) params[0].getValue();
    Integer index = (Integer) params[1].getValue();
    return Type.INTEGER.valueOf(codeAt(text, index));
  }

  /**
   * index of input string is 1 based; a null or out-of-range index returns INVALID_CODE.
   */
  private static Integer codeAt(String text, Integer index) throws FunctionException {
    if (index == null) {
      return INVALID_CODE;
    }

    if (text == null) {
      text = "";
    }

    // The index counts code points, not chars, so a surrogate pair takes up one position.
    Integer[] codes = Code.getUTF16CodePoints(text);
    int length = codes.length;

    // change index from 1 based to 0 based.
    // e.g: 0 is invalid,
    // 1 is the first character,
    // and getting more than length will fail.
    index--;

    if (index >= 0 && index < length) {
      return codes[index];
    } else if (index == 0) {
      // index 1 of an empty string returns 0.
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
