package com.torneno.core.expr.signal;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.tree.IsSpecialFunction;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;

import java.util.HashSet;
import java.util.Set;

/**
 * A FunctionSignal whose arguments may be skipped. After each reevaluation, evaluated arguments
 * are scheduled for activation and all others for deactivation.
 */
class SpecialFunctionSignal extends FunctionSignal {
  private final class SpecialFunctionSignalTree extends SignalTree implements IsSpecialFunction {
    public SpecialFunctionSignalTree() {
      super(SpecialFunctionSignal.this);
    }

    public SpecialFunctionSignalTree(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, SignalTree source) {
      super(lexicalEvalPath, lexicalContext, source);
    }

    @Override
    protected Tree defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
      return new SpecialFunctionSignalTree(lexicalEvalPath, lexicalContext, this);
    }
  }

  protected final Set<EvalPath> activeSignals = new HashSet<>();

  protected SpecialFunctionSignal(SignalBuilder builder) {
    super(builder);
  }

  /**
   * Reevaluate the signal in the given context, managing the activation state of its arguments.
   */
  @Override
  protected final Value reevaluate0(EvalPath evalPath, AppianScriptContext context) throws ScriptException {
    // The snapshot is taken once, so the finally block inspects the same trees that evaluation
    // used.
    SignalTree[] body = treeSnapshot(args);
    try {
      return reevaluate00(evalPath, context, body);
    } finally {
      // This runs even when evaluation throws, so activation state still matches what ran. The set
      // is cleared first, so it only holds paths from this run.
      activeSignals.clear();
      updateArgsActivationState(body);
    }
  }

  @Override
  protected ExpressionRuntimeException convertException(Exception cause) {
    // This avoids wrapping an ExpressionRuntimeException a second time.
    if (cause instanceof ExpressionRuntimeException) {
      return (ExpressionRuntimeException) cause;
    }
    return new ExpressionRuntimeException(cause);
  }
  
  private void updateArgsActivationState(SignalTree[] body) {
    for(int i = 0; i < body.length; i++) {
      SignalTree arg = body[i];
      Signal signal = arg.getSignal();
      
      if (arg.evaluated()) { 
        // not error case, so must have been a conditional that was run
        prepareForActivation(signal);
      } else {
        // error case, or signal was part of arg that is still unevaluated, or skipped by special function
        prepareForDeactivation(signal, i);
      }
    }
  }
  
  /**
   * Reevaluate the special function body. Note that the body
   * may not be the same as those provided by the parent signal,
   * because if the body contains conditional expressions there
   * may be a signal inside that took a different branch.
   */
  Value<Object> reevaluate00(EvalPath evalPath, AppianScriptContext context, SignalTree[] body) 
     throws ScriptException {
    return update.eval(evalPath, context, body);
  }

  protected final void prepareForActivation(Signal signal) {
    // Constant signals are never scheduled for activation and never enter activeSignals.
    if (!signal.isConstant()) {
      registry.scheduleForActivation(signal.evalPath());
      activeSignals.add(signal.evalPath());
    }
  }
  
  protected final void prepareForDeactivation(Signal signal, int argIndex) {
    // in some cases we are deactivating because an entire argument is unused (for example,
    // because a branch was untaken or a latent parameter is uninstantiated); in these cases we
    // expect the argument signal to have a null path and deactivate an argument signal outright;
    // in other cases we have constructed a signal for deactivation in this function and need
    // to compute its path
    registry.scheduleForDeactivation(signal.evalPath() != null ? signal.evalPath() : evalPath().addPosition(argIndex));
  }
  
  @Override
  public SignalTree signalTree() {
    return new SpecialFunctionSignalTree();
  }

  @Override
  public long sizeOf() {
    // One object field is counted per active eval path.
    return MemoryMeasurer.measurement(super.sizeOf())
      .addObjectFields(activeSignals.size()) // activeSignals
      .getSize();
  }
}
