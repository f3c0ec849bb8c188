/*
 * Computes e raised to a double or to each double in a list. With no arguments eval returns e
 * itself; otherwise the call goes through evalChecked with getArgs(). Null inputs stay null on
 * both the scalar and the list path.
 */
package com.torneno.core.expr.fn.math;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.UniformDouble;
import com.torneno.core.expr.fn.UniformFunctionParameters;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public class Exp extends UniformDouble {

  @Override
  public Value eval(EvalPath evalPath, Value[] p, AppianScriptContext ctx)
      throws ScriptException {
    // Handle 0-argument case gracefully
    if (p.length == 0) {
      return Type.DOUBLE.valueOf(Math.E);
    }
    return evalChecked(p, ctx, getArgs());
  }

  @Override
  public Value evalScalar(Value value, AppianScriptContext ctx, UniformFunctionParameters args) {
    Double item = (Double) value.getValue();
    if (item != null) {
      item = Math.exp(item);
    }
    return Type.DOUBLE.valueOf(item);
  }

  @Override
  public Value evalList(Value value, AppianScriptContext ctx, UniformFunctionParameters args) {
    Double[] array = (Double[]) value.getValue();
    // A list value whose backing array is null yields a null list of doubles instead of failing.
    if (array==null) {
      return Type.LIST_OF_DOUBLE.valueOf(null);
    }
    int ix, len = array.length;
    Double[] result = new Double[len];
    for (ix = 0; ix < len; ++ix) {
      Double item = array[ix];
      // A null item leaves its slot null, so [0, null, 1] gives [1, null, e].
      if (item != null) {
        result[ix] = Math.exp(item);
      }
    }
    return Type.LIST_OF_DOUBLE.valueOf(result);
  }
}
