/*
 * Maps an integer code point to the string holding that character. Null-marker and out-of-range
 * codes give the replacement string shared with CharAt, code 0 gives an empty string, and codes
 * above 0xFFFF become a surrogate pair.
 */
package com.torneno.core.expr.fn.text;

import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.fn.PublicUniformFunction;
import com.torneno.core.expr.portable.Type;

import java.util.Set;

public class Char extends PublicUniformFunction<Integer,String> {
  public static final String FN_NAME = "char";
  private static final int MIN_CODE = 0;
  /**
   * The largest Unicode code point; anything above it is rejected as invalid.
   */
  private static final int MAX_CODE = 0x10FFFF;

  public Char() {
    super(false, Type.INTEGER, Type.LIST_OF_INTEGER, Type.STRING, Type.LIST_OF_STRING, CharAt.INVALID_STRING);
  }

  @Override
  public String op(Integer item) {
    return character(item);
  }

  public static String character(Integer item) {
    int code = item.intValue();

    if (code == Integer.MIN_VALUE) {
      return CharAt.INVALID_STRING;
    }
    else if (code < MIN_CODE || code > MAX_CODE) {
      return CharAt.INVALID_STRING;
    }

    // Zero yields an empty string rather than a NUL character.
    if (code == MIN_CODE) { //handle min case separately
      return "";
    }

    try {
      // For example 0x1F600 produces a two-char string; any IllegalArgumentException from the
      // conversion is mapped to the replacement string.
      return new String(Character.toChars(code));
    } catch (IllegalArgumentException e) {
      return CharAt.INVALID_STRING;
    }
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }
}
