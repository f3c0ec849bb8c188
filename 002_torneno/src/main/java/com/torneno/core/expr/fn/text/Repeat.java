/*
 * Builds a string by repeating the input a given number of times. op rejects a null count with a
 * FunctionException. repeat uses the count's absolute value, caps it at one million, and appends
 * the string that many times.
 */
package com.torneno.core.expr.fn.text;

import com.torneno.core.Structure;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.fn.Signature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.structure.StructureTypes;

/**
 * Repeats the input str1 for the amount in count.
 */
public class Repeat extends Signature {

  public Repeat() {
    super(Type.STRING, new Type[] {Type.STRING, Type.INTEGER});
  }

  @Override
  protected Value op(boolean[] scalar, Value[] params) {
        // This check comes before the cast below, because unboxing a null Integer would throw a
        // NullPointerException instead of this message.
        if (params[1].isNull())
        {
            throw new FunctionException("Expression evaluation error at function 'rept': A null parameter has been passed as parameter 2.");
        }
    String str = (String)params[0].getValue();
    int count = (Integer)params[1].getValue();
    return Type.STRING.valueOf(repeat(str, count));
  }

  /**
   * Returns an empty string for a count of 0.
   * A negative count is treated as its absolute value.
   */
  public static String repeat(String str, int count) {
        // For example, repeat("ab", -3) uses 3 and returns "ababab". Integer.MIN_VALUE has no
        // positive counterpart, so it stays negative, the loop never runs, and the result is "".
        count = Math.abs(count);

        // The cap is checked after Math.abs, so -2000000 is rejected just as 2000000 is.
        if (count > 1000000) {
            throw new FunctionException(
                "Cannot repeat " + count + " times, as it exceeds maximum enumeration "
                        + 1000000);
        }

    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < count; i++) {
      sb.append(str);
    }
    return sb.toString();
  }

  @Override
  public Structure analyze(StructureBindings bindings, String[] keywords, Structure... body) {
    return new StructureTypes(Type.STRING, Type.LIST_OF_STRING);
  }

}
