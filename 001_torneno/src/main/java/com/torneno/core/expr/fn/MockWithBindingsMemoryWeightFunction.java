package com.torneno.core.expr.fn;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.tree.MemoryWeightTracker;

/**
 * Internal testing function: returns its first argument unchanged after charging the memory weight
 * given as its second argument to the evaluation, as if the value were held in bindings of that
 * weight. Lets tests reach the memory weight thresholds without building large values.
 */
public class MockWithBindingsMemoryWeightFunction extends Function {

  public static final Id FN_ID = new Id(Domain.SYS, "mockWithBindingsMemoryWeight");

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    check(value, 2, 2);
    Integer weight = Type.INTEGER.castStorage(value[1], context.getSession());
    if (weight != null) {
      new MemoryWeightTracker(context.getAppianTopParent(), evalPath).add(weight.longValue());
    }
    return value[0];
  }
}
