/*
 * Returns a uniformly chosen integer between two inclusive bounds given in either order, after
 * eval checks the random capability and delegates to the inherited evaluation.
 */
package com.torneno.core.expr.fn.math;

import com.torneno.core.Structure;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Signature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.structure.StructureTypes;

import java.util.Random;

/**
 * Generates a random number between <code>lower</code> and <code>upper</code>
 */
public class RandomBetween extends Signature {

  /**
   * One unseeded generator per instance, shared by all calls on it.
   */
  private Random random = new Random();
  
  /**
   * Creates a new <code>RandomBetween</code> function
   */
  public RandomBetween() {
    super(Type.INTEGER, new Type[] { Type.INTEGER, Type.INTEGER });
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    // Without a context the capability check is skipped.
    if (context != null) {
      context.useCapability("random"); //user must have random capability
    }
    
    return super.eval(evalPath, value, context);
  }
  
  @Override
  protected Value op(boolean[] scalar, Value[] params) {
    int bottom = ((Integer) params[0].getValue()).intValue();
    int top = ((Integer) params[1].getValue()).intValue();
    // Swapping lets reversed bounds work, so 7 and 3 behave like 3 and 7.
    if (bottom > top) {
      int swap = bottom;
      bottom = top;
      top = swap;
    }
    // nextInt(range) gives 0 through range minus 1, so adding bottom covers both ends; for 3 and 7
    // the range is 5 and results run 3 to 7.
    int range = 1 + (top - bottom);
    return Type.INTEGER.valueOf(Integer.valueOf(bottom + random.nextInt(range)));
  }
  
  @Override
  public boolean isCacheable() {
    // Each call must draw again, so results are never cached.
    return false;
  }

  @Override
  public Structure analyze(StructureBindings bindings, String[] keywords, Structure... body)
      throws ScriptException {
    
    return new StructureTypes(Type.INTEGER, Type.LIST_OF_INTEGER);
  }
}
