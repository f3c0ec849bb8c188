package com.torneno.core.expr.fn.designer;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.tree.ImpureFunction;

/**
 * Keeps a counter in the top parent's bindings and increments it every time the function is called.
 */
public class IncrementCounter extends Function implements ImpureFunction {

  /**
   * Stored in the top parent's bindings, so every nested context shares a single counter.
   */
  private static final Id COUNTER_KEY = new Id(Domain.FLOW, "counter");
  public static final String FN_NAME = "incrementCounter";

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    check(value, 0, 0);
    return getCounterValueAndIncrement(context);
  }

  /**
   * Returns the current counter value and stores the incremented value.
   */
  public static Value<?> getCounterValueAndIncrement(AppianScriptContext context) {
    AppianBindings bindings = context.getAppianTopParent().getBindings();
    Value counterValue = (Value) bindings.get(COUNTER_KEY);
    // An unset counter counts as 0, so the first call returns 0 and stores 1.
    Value<Integer> counter = Value.isNull(counterValue) ? Type.INTEGER.valueOf(0) : counterValue;
    bindings.put(COUNTER_KEY, Type.INTEGER.valueOf(counter.getValue() + 1));
    // Returns the value from before the increment.
    return counter;
  }
}
