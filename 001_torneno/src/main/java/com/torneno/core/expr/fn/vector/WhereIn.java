/*
 * Converts the per-position Integer array that Lin.lin returns for the two arguments into the
 * 1-based positions whose entries are set.
 */
package com.torneno.core.expr.fn.vector;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.ArrayList;
import java.util.List;

public class WhereIn extends PublicFunction {
  public static final String FN_NAME = "wherein";

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    check(value, 2);
    Integer[] lin = Lin.lin(value[0], value[1]);

    List<Integer> list = new ArrayList<>();
    for (int i = 0, len = lin.length; i < len; i++) {
      // An entry counts only if it is non-null, non-zero and not Integer.MIN_VALUE; e.g. {0, 3,
      // null, 7} yields {2, 4}.
      if (lin[i] != null && lin[i] != 0 && lin[i] != Integer.MIN_VALUE) {
        list.add(i + 1);
      }
    }

    // With no counted entries the result is an empty integer list.
    return Type.LIST_OF_INTEGER.valueOf(list.toArray(new Integer[list.size()]));
  }
}
