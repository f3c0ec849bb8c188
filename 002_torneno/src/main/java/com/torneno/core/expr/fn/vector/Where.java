/*
 * Returns the one-based positions of true entries in a list cast to booleans. When nothing is
 * true, or the cast value is null, it returns a fallback list of integers instead.
 */
package com.torneno.core.expr.fn.vector;

import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public class Where extends Function implements Constants {

  @Override
  public Value eval(EvalPath evalPath, Value[] parms, AppianScriptContext context) {
    check(parms, 1, 2);

    Value source = parms[0];

    // Evaluate default return
    Value<Integer[]> defaultReturn = null;
    // The optional second parameter is cast to a list of integers and used as the fallback.
    // Without it, the fallback is an empty list.
    if (parms.length == 2) {
      defaultReturn = Type.LIST_OF_INTEGER.cast(parms[1], context.getSession());
    } else {
      defaultReturn = Type.LIST_OF_INTEGER.valueOf(new Integer[0]);
    }

    Value boolSource = Type.LIST_OF_BOOLEAN.cast(source, context.getSession());
    Integer[] bool = (Integer[])boolSource.getValue();
    if (bool == null) {
      return defaultReturn;
    }

    // Find the total number of elements to add
    int sum = 0;
    for (Integer b:bool) {
      if (b == null) {
        continue;
      }

      // Null, zero and Integer.MIN_VALUE entries all count as not true, both here and in the
      // second pass.
      if ((int)b != Integer.MIN_VALUE && (int)b != 0) {
        sum++;
      }
    }

    Integer[] result = new Integer[sum];
    int index = 0;
    // The second pass fills the exactly sized array. For [1, 0, null, 1] it writes positions 1 and
    // 4, adding one because i is zero-based.
    for (int i = 0; i < bool.length; i++) {
      if (bool[i] == null) {
        continue;
      }

      if ((int)bool[i] != Integer.MIN_VALUE && (int)bool[i] != 0) {
        result[index] = i + 1;
        index++;
      }
    }

    if (result.length > 0) {
      return Type.LIST_OF_INTEGER.valueOf(result);
    }

    return defaultReturn;
  }

}
