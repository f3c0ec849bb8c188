package com.torneno.core.expr.signal;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.tree.Variable;

/**
 * Special purpose signal implementation for signals that are created on-the-fly for
 * evaluation of existance of a binding in a particular context.
 */
final class LoadBindingSignal extends InputSignal
{
  private final Signal initializer;

  /**
   * primary constructor
   *
   * @param context
   * @param loadBindingId - the binding id to load in the context
   * @param initializer - the signal that initializes the binding
   */
  public LoadBindingSignal(AppianScriptContext context, Id loadBindingId, Signal initializer)
  {
    // A Variable tree named by the binding id's string form serves as this signal's update tree.
    this(new Variable(new TokenText(String.valueOf(loadBindingId)), loadBindingId), context, loadBindingId, (AbstractSignal)initializer);
  }

  private LoadBindingSignal(Tree update, AppianScriptContext context, Id loadBindingId, AbstractSignal initializer)
  {
    super(SignalBuilder.init(
        update.lift(),
        update,
        context)
      .loadBindingId(loadBindingId)
      .parents(initializer.parents));

    this.initializer = SignalPreconditions.checkNotNull(initializer);
    SignalPreconditions.checkNotNull(loadBindingId);

    // Every instance is registered with the registry as a deferred signal.
    registry.registerDeferredSignal(this);
  }

  Signal getInitializer()
  {
    return initializer;
  }

  @Override
  protected Id getEffectiveId() {
    // The id is derived from the initializer's eval path in the PARSE domain. The initializer must
    // have been evaluated, or the path is null and this fails.
    EvalPath evalPath = SignalPreconditions.checkNotNull(initializer.evalPath());
    Id id = new Id(Domain.PARSE, evalPath.toString());
    return id;
  }

  @Override
  protected Value reevaluate0(EvalPath evalPath, AppianScriptContext context)
  {
    // The value is always the initializer's memoized value for this path and context.
    return initializer.memoValue(evalPath, context);
  }

  @Override
  public long sizeOf() {
    // Adds one reference field on top of the superclass size.
    return MemoryMeasurer.measurement(super.sizeOf())
      .addObjectFields(1) // Signal initializer
      .getSize();
  }

}
