package com.torneno.core.expr.fn.text;

import com.torneno.core.Structure;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.fn.Signature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.structure.StructureTypes;

/**
 * Returns the character at the given position in the input string.
 * charAt(string, integer) - given a string and a position, return the character found at that int. <br>
 * charAt("cat", 2) would yield "a".
 */
public class CharAt extends Signature {

  /**
   * U+FFFD, the Unicode replacement character, returned for invalid positions and codes.
   */
  public static final char INVALID_CHAR = (char) 0xFFFD;
  public static final String INVALID_STRING = new String(new char[] { INVALID_CHAR });
  public static final String INVALID_STRING_AT_0 = new String(new char[] {'\0'});
  public static final String K_VALUE_FOR_INDEX_0_OF_EMPTY_STRING = "";

  /**
   * Constructor that specifies basic signature
   */
  public CharAt() {
    super(Type.STRING, new Type[] { Type.STRING, Type.INTEGER });
  }

  @Override
  protected Value op(boolean[] scalar, Value[] params) {
    final String text = (String) params[0].getValue();
    final Integer index = (Integer) params[1].getValue();
    return Type.STRING.valueOf(charAt(text, index));
  }

  /**
   * The index is 1 based: 1 is the first character.
   * <p>
   * A null or out-of-range index results in INVALID_STRING; index 1 of an empty string results in an empty string.
   */
  public static String charAt(String text, Integer index) throws FunctionException {

    if (index == null) {
      return INVALID_STRING;
    }

    if (text == null) {
      text = "";
    }

    final int length = text.length();

    // change index from 1 based to 0 based.
    // e.g: 0 is invalid,
    // 1 is the first character,
    // and getting more than length will fail.
    index--;

    if (index >= 0 && index < length) {
      return new String(new char[] { text.charAt(index) });
    } else if (index == 0) {
      // return empty string instead of null byte character.
      return K_VALUE_FOR_INDEX_0_OF_EMPTY_STRING;
    } else {
      return INVALID_STRING;
    }
  }

  @Override
  public Structure analyze(StructureBindings bindings, String[] keywords, Structure... body) {
    return new StructureTypes(Type.STRING, Type.LIST_OF_STRING);
  }

}
