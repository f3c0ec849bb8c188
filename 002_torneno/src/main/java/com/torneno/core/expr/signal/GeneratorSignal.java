package com.torneno.core.expr.signal;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.tree.Literal;

/**
 * Root signal in a tree of dependencies. No value is propagated into this signal.
 * <p>
 * This is used whenever a function signal needs to depend on the context only.
 */
public final class GeneratorSignal extends InputSignal {
  /**
   * The id, value and literal are fixed, so every generator reevaluates to the same string value.
   */
  private static final Id ID = new Id(Domain.CT, "generator");
  private static Value VALUE = Type.STRING.valueOf(String.valueOf(ID));
  private static Literal TREE = new Literal(VALUE);

  public GeneratorSignal(AppianScriptContext context, SignalRegistry registry) {
    super(TREE, VALUE, context, registry);
  }

  @Override
  public Value reevaluate0(EvalPath evalPath, AppianScriptContext context) {
    // The result never depends on the eval path or the context.
    return VALUE;
  }
}
