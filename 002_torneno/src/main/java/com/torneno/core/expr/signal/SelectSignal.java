/*
 * Wraps a Select call as a function signal whose tree answers referable queries by forwarding them
 * to the original Select update. signalTree builds a fresh inner tree bound to this signal.
 * Deferring that tree makes a copy that carries the lexical path and context, so every copy keeps
 * the same lookup behaviour.
 */
package com.torneno.core.expr.signal;

import com.torneno.core.data.Referable;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.tree.IsSelect;
import com.torneno.core.expr.tree.Select;

/**
 * Signal implementation of Select. Its signal tree delegates referable lookups
 * to the underlying Select.
 *
 * @see IsSelect
 * @see com.torneno.core.expr.tree.Select
 */
final class SelectSignal extends FunctionSignal {

  private final class SelectSignalTree extends SignalTree implements IsSelect {
    /**
     * Read from the enclosing signal's update when each tree instance is created, so the cast
     * succeeds only when that update really is a Select.
     */
    private final Select update = (Select)SelectSignal.this.update();

    public SelectSignalTree() {
      super(SelectSignal.this);
    }

    public SelectSignalTree(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, SignalTree source) {
      super(lexicalEvalPath, lexicalContext, source);
    }

    @Override
    protected Tree defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
      return new SelectSignalTree(lexicalEvalPath, lexicalContext, this);
    }


    @Override
    public Referable getReferable(AppianScriptContext context) {
      return update.getReferable(context);
    }

    @Override
    public boolean isValidReferable(AppianScriptContext context) {
      return update.isValidReferable(context);
    }
  }



  protected SelectSignal(SignalBuilder signalBuilder) {
    super(signalBuilder);
  }

  @Override
  public SignalTree signalTree() {
    return new SelectSignalTree();
  }
}
