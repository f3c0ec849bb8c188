/*
 * Returns a boolean mask with one entry per item of the second argument, true where that item
 * appears in the first, by calling Lin.lin with the arguments swapped.
 */
package com.torneno.core.expr.fn.vector;

import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public class MaskContains extends Function implements Constants {

  @Override
  public Value eval(EvalPath path, Value[] in, AppianScriptContext asc) {
    check(in, 2);
    return Type.LIST_OF_BOOLEAN.valueOf(Lin.lin(in[1], in[0]));
  }

}
