/*
 * Implements the right function, which returns the last characters of a text. The constructor
 * makes the count default to 1 when it is omitted. op turns a null text into an empty string and a
 * null count into 0 before calling the static right.
 */
package com.torneno.core.expr.fn.text;

import com.torneno.core.Structure;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.fn.PublicSignature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.structure.StructureTypes;

import java.util.Set;

public class Right extends PublicSignature {
  public static final String FN_NAME = "right";

  private static final int DEFAULT_LENGTH_IN_CHARS = 1;

  public Right() {
    super(Type.STRING,
        Type.STRING,
        Type.INTEGER);
    // Only the second parameter gets a default, so right("abc") returns "c".
    setDefaultParameters(null,
        Type.INTEGER.valueOf(Integer.valueOf(DEFAULT_LENGTH_IN_CHARS)));
  }

  @Override
  protected Value op(boolean[] scalars, Value[] values) {
    String text = (String) values[0].getValue();
    if (text == null) {
      text = "";
    }
    Integer length = (Integer) values[1].getValue();
    if (length == null) {
      length = 0;
    }
    return Type.STRING.valueOf(right(text, length));
  }

  /**
   * Counts below 1 give an empty string, and counts at or beyond the length return the whole text.
   * Example: right("hello", 3) takes the substring from index 2, giving "llo".
   */
  public static String right(String text, int length) {
    if (length < DEFAULT_LENGTH_IN_CHARS) {
      return "";
    }
    else if (length >= text.length()) {
      return text;
    } else {
      return text.substring(text.length() - length);
    }
  }

  @Override
  public Structure analyze(StructureBindings env, String[] kwds, Structure... args) {
    // Ignore env, kwds, args as there is nothing external that drives the type analysis
    return new StructureTypes(Type.STRING, Type.LIST_OF_STRING);
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }
}
