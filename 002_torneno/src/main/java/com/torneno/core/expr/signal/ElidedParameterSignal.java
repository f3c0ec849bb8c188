package com.torneno.core.expr.signal;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.tree.Literal;

/**
 * Used as a placeholder for optional parameters that are not provided. This ensures that lazy functions don't have to
 * propagate to set their dependencies on the non-specified parameters. The null type is used to ensure that the
 * optional parameter doesn't accidentally introduce type checking problems.
 */
final class ElidedParameterSignal extends LiteralSignal {
  /**
   * A single null value and literal tree is shared by every instance.
   */
  private static final Value value = Type.NULL.nullValue();
  private static final Literal tree = new Literal(value);

  public ElidedParameterSignal(AppianScriptContext context, SignalRegistry signalRegistry) {
    super(SignalBuilder.init(tree.lift(), tree, context, signalRegistry).value(value));
  }

  /**
   * Any signal bound to an elided parameter becomes an UnknownFunctionSignal built from the same
   * builder.
   */
  @Override
  protected final Signal newSignalBasedOnBoundSignal(SignalBuilder builder) {
    return UnknownFunctionSignal.create(builder);
  }
}
