package com.torneno.core.expr.fn.text;

import com.torneno.core.Constants;
import com.torneno.core.expr.fn.UniformFunction;
import com.torneno.core.expr.portable.Type;

/**
 * Returns a single character from a unicode codepoint number.
 * char(integer) - given an integer, return the Unicode character equivalent.
 * Valid ints passed to char will return the Unicode 'character' that corresponds to it.
 * <p>
 * If the integer doesn't correspond to a Unicode character, the function will return the replacement character (U+FFFD).<br>
 * e.g.<br>
 * char(-1) would return U+FFFD<br>
 */
public class Char extends UniformFunction<Integer, String> implements Constants {

  private static final int MIN_CODE = 0;
  /**
   * Inclusive bounds, so 0 through 0x10FFFF pass the range check.
   */
  private static final int MAX_CODE = 0x10_FFFF;

  public Char() {
    super(false, Type.INTEGER, Type.LIST_OF_INTEGER, Type.STRING, Type.LIST_OF_STRING, CharAt.INVALID_STRING);
  }

  @Override
  public String op(Integer item) {
    return character(item);
  }

  public static String character(Integer item) {
    int code = item;
    // This value is rejected up front, before the range check.
    if (code == Integer.MIN_VALUE) {
      return CharAt.INVALID_STRING;
    }
    if (code < MIN_CODE || code > MAX_CODE) {
      return CharAt.INVALID_STRING;
    }

    // Code 0 gives an empty string rather than a NUL character.
    if (code == 0) {
      return "";
    } else {
      try {
        // Codes above 0xFFFF become a surrogate pair, so the result is two chars long.
        String returnVal = new String(Character.toChars(code));
        return returnVal;
      } catch (IllegalArgumentException e) {
        return CharAt.INVALID_STRING;
      }
    }
  }

}
