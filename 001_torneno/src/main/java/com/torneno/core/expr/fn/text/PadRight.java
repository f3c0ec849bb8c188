/*
 * Implements the padright expression function, which left-aligns a string in a field of a target
 * length by appending spaces. op unwraps the text and length, mapping a null text to empty and a
 * null length to 0, and passes them to the static padRight. The result is rewrapped as a STRING
 * value, and analyze declares a string or list-of-string result whatever the arguments are.
 */
package com.torneno.core.expr.fn.text;

import com.torneno.core.Structure;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.fn.PublicSignature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.structure.StructureTypes;

import java.util.Arrays;
import java.util.Set;

public class PadRight extends PublicSignature {

  public static final String FN_NAME = "padright";

  public PadRight() {
    super(Type.STRING, Type.STRING, Type.INTEGER);
  }

  @Override
  protected Value op(boolean[] booleans, Value[] values) {
    String str = values[0].isNull() ? "" : (String) values[0].getValue();
    int toLength = values[1].isNull() ? 0 : ((Integer) values[1].getValue()).intValue();

    return Type.STRING.valueOf(padRight(str, toLength));
  }

  /**
   * Returns str unchanged when it is already at least toLength long or toLength is not positive;
   * larger targets are capped at 65536 characters. Example: padRight("ab", 5) gives "ab   ".
   */
  public static String padRight(String str, int toLength) {
    if (toLength <= str.length() || toLength <= 0) {
      return str;
    }

    if (toLength > 65536) {
      // Cap the padded length
      toLength = 65536;
    }

    char padded[] = new char[toLength];
    Arrays.fill(padded, ' ');
    // Copies str to the front of the space-filled array, so the trailing slots form the padding.
    str.getChars(0, str.length(), padded, 0);
    return new String(padded);
  }

  public Structure analyze(StructureBindings env, String[] kwds, Structure... args) {
    // Ignore env, kwds, args as there is nothing external that drives the type analysis
    return new StructureTypes(Type.STRING, Type.LIST_OF_STRING);
  }

  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }
}
