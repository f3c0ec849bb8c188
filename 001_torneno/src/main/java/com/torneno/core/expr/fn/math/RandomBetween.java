/*
 * Picks a random integer between two integer bounds. eval records the RANDOM capability on the
 * script context before the base class runs op, which orders the bounds and draws from the
 * context's own Random. The function is marked uncacheable, so every evaluation draws again.
 */
package com.torneno.core.expr.fn.math;

import com.torneno.core.Structure;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Capability;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicSignature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.structure.StructureTypes;

public class RandomBetween extends PublicSignature {
  public static final String FN_NAME = "randbetween";

  public RandomBetween() {
    super(Type.INTEGER, Type.INTEGER, Type.INTEGER);
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] args, AppianScriptContext asc) throws ScriptException {
    if (asc != null) {
      asc.useCapability(Capability.RANDOM);
    }

    return super.eval(evalPath, args, asc);
  }

  @Override
  protected Value op(final boolean[] nullAllowed, final Value[] parameters, final AppianScriptContext asc) {
    int bottom = (Integer)parameters[0].getValue();
    int top = (Integer)parameters[1].getValue();
    // Bounds may come in either order; randbetween(5, 3) is treated as randbetween(3, 5).
    if (bottom > top) {
      int swap = bottom;
      bottom = top;
      top = swap;
    }

    // Both bounds are inclusive. randbetween(3, 5) gives range 3 and results 3, 4 or 5.
    final int range = 1 + (top - bottom);
    return Type.INTEGER.valueOf(Integer.valueOf(bottom + asc.getRandom().nextInt(range)));
  }

  @Override
  public boolean isCacheable() {
    return false;
  }

  @Override
  public Structure analyze(StructureBindings bindings, String[] path, Structure... argumentTypes) throws ScriptException {
    // Static analysis reports that the result may be an integer or a list of integers.
    return new StructureTypes(Type.INTEGER, Type.LIST_OF_INTEGER);
  }
}
