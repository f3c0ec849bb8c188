/*
 * Implements a script function returning the last characters of a string, with the count
 * defaulting to 1; op replaces null text with an empty string and a null count with 0 before
 * calling right.
 */
package com.torneno.core.expr.fn.text;

import com.torneno.core.Structure;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.fn.Signature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.structure.StructureTypes;

/**
 *
 * Returns the right-most portion of a string.
 */
public class Right extends Signature {

  private static final int DEFAULT_LENGTH_IN_CHARS = 1;

  public Right() {
    super(Type.STRING, new Type[]{Type.STRING, Type.INTEGER});

    setDefaultParameters(null, Type.INTEGER.valueOf(Integer.valueOf(DEFAULT_LENGTH_IN_CHARS)));
  }


  @Override
  protected Value op(boolean[] scalar, Value[] params) {

    String text = (String) params[0].getValue();
    if (text == null) {
      text = "";
    }

    Integer length = (Integer) params[1].getValue();
    if (length == null) {
      length = 0;
    }

    return Type.STRING.valueOf(Right.right(text, length.intValue()));
  }


  public static String right(String text, int length) {
    // Counts below 1 give an empty string and counts at or above the length give the whole text;
    // otherwise, for example right("hello", 3), substring starts at 5 - 3 = 2 and yields "llo".
    if (length < 1) {
      return "";
    }
    if (length >= text.length()) {
      return text;
    }

    return text.substring(text.length() - length);
  }

  @Override
  public Structure analyze(StructureBindings bindings, String[] keywords, Structure... body) {
    return new StructureTypes(Type.STRING, Type.LIST_OF_STRING);
  }
}
