/*
 * A literal signal used as a marker: DeferredArgumentUtil counts instances of this class as
 * deferred arguments, and its tree carries the IsDeferredArgumentLiteral interface.
 */
package com.torneno.core.expr.signal;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.tree.IsDeferredArgumentLiteral;

/**
 * Stores the arguments for deferred code that doesn't need to be reevaluated.
 */
final class DeferredArgumentLiteralSignal extends LiteralSignal {
  private final class DeferredArgumentLiteralSignalTree extends SignalTree implements IsDeferredArgumentLiteral {
    public DeferredArgumentLiteralSignalTree() {
      super(DeferredArgumentLiteralSignal.this);
    }

    public DeferredArgumentLiteralSignalTree(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, SignalTree source) {
      super(lexicalEvalPath, lexicalContext, source);
    }

    @Override
    protected Tree defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
      // Deferral wraps this tree as the source, so deferred copies keep the
      // IsDeferredArgumentLiteral marker.
      return new DeferredArgumentLiteralSignalTree(lexicalEvalPath, lexicalContext, this);
    }
  }

  public DeferredArgumentLiteralSignal(SignalBuilder builder) {
    super(builder);
  }

  @Override
  public SignalTree signalTree() {
    // Each call returns a new tree bound to this signal.
    return new DeferredArgumentLiteralSignalTree();
  }
}
