/*
 * Returns the single UTF-16 char at a one-based position of a string. A null index gives the
 * replacement string, null text is treated as empty, and position 1 of an empty string gives an
 * empty string rather than the replacement. Char reuses INVALID_STRING as its own error result.
 */
package com.torneno.core.expr.fn.text;

import com.torneno.core.Structure;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.fn.PublicSignature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.structure.StructureTypes;

import java.util.Set;

/**
 * Returns the Unicode character found at the specified index of the specified text string.
 */
public class CharAt extends PublicSignature {

  public static final String FN_NAME = "charat";

  /**
   * U+FFFD, the Unicode replacement character, returned here for any invalid position.
   */
  public static final char INVALID_CHAR = '\uFFFD';
  public static final String INVALID_STRING = new String(new char[] { INVALID_CHAR });
  public static final String INVALID_STRING_AT_0 = new String(new char[] { '\00' });

  // k = known
  public static final String K_VALUE_FOR_INDEX_0_OF_EMPTY_STRING = "";

  public CharAt() {
    super(Type.STRING, new Type[] { Type.STRING, Type.INTEGER });
  }

  @Override
  protected Value op(boolean[] scalar, Value[] params) {
    String text = (String) params[0].getValue();
    Integer index = (Integer) params[1].getValue();
    return Type.STRING.valueOf(charAt(text, index));
  }

  public static String charAt(String text, Integer index) throws FunctionException {
    if (index == null)
      return INVALID_STRING;
    if (text == null) {
      text = "";
    }

    int length = text.length();
    // Converts the one-based position to a zero-based offset; e.g. charat("abc", 2) reads offset 1
    // and returns "b".
    index = index - 1;

    // Indexing is by UTF-16 char, so a character outside the Basic Multilingual Plane takes two
    // positions and each returns one half of its surrogate pair; CodeAt counts by code point
    // instead.
    if ((index >= 0) && (index < length)) {
      return new String(new char[]{ text.charAt(index) });
    } else if (index == 0) {
      return K_VALUE_FOR_INDEX_0_OF_EMPTY_STRING;
    } else {
      return INVALID_STRING;
    }
  }

  @Override
  public Structure analyze(StructureBindings bindings, String[] keywords, Structure... body) {
    // Analysis reports a string or a list of strings.
    return new StructureTypes(Type.STRING, Type.LIST_OF_STRING);
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }
}
