/*
 * Always yields the boolean false value, whatever the arguments, during evaluation and during
 * structure analysis alike.
 */
package com.torneno.core.expr.fn.logical;

import com.torneno.core.Constants;
import com.torneno.core.Structure;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.structure.StructureValue;

public class False extends Function implements Constants {
  /**
   * One shared constant value is built once and returned on every call, so no new value is made
   * per evaluation.
   */
  private static final Value FALSE = Type.BOOLEAN.valueOf(BOOLEAN_FALSE);

  @Override
  public Value eval(EvalPath path, Value<?>[] args, AppianScriptContext context) {
    return FALSE;
  }

  @Override
  public Structure analyze(StructureBindings bindings,
      String[] keywords,
      Structure... body)
  {
    // Analysis ignores the bindings, keywords and body and reports a constant structure holding
    // the same FALSE value.
    return new StructureValue(FALSE);
  }
}
