/*
 * Keeps the one-based positions whose Lin.lin entry is set for the two parameters. Unlike
 * WhereContains, the parameters are passed as given, without external conversion or list wrapping.
 */
package com.torneno.core.expr.fn.vector;

import com.torneno.common.AList;
import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.List;

/**
 * WhereIn is essentially the same as Lin and then Where.
 */
public class WhereIn extends Function implements Constants {

  @Override
  public Value eval(EvalPath evalPath, Value[] parms, AppianScriptContext context) {
    check(parms, 2);

    Integer[] lin = Lin.lin(parms[0], parms[1]);

    List<Integer> list = new AList<>();

    for (int i = 0, len = lin.length; i < len; i++) {
      // Null, zero and Integer.MIN_VALUE entries are skipped, so lin [0, 3, null, 2] gives [2, 4].
      if (lin[i] != null && lin[i] != 0 && lin[i] != Integer.MIN_VALUE) {
        // Add +1 for one-based index
        list.add(i + 1);
      }
    }
    return Type.LIST_OF_INTEGER.valueOf(list.toArray(new Integer[list.size()]));
  }
}
