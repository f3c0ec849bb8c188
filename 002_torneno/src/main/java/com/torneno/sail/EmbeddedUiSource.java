package com.torneno.sail;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.SaveRequestEvent;
import com.torneno.core.expr.bind.AppianBindings;

/**
 * An interface evaluated inside the evaluation of another expression: it starts at the eval path of
 * the call that embeds it and from the bindings its parent passes on.
 */
public abstract class EmbeddedUiSource extends UiSource {
  private final EvalPath initialEvalPath;
  protected final AppianScriptContext parentContext;

  protected EmbeddedUiSource(EvalPath initialEvalPath, SaveRequestEvent.Action[] actions, Domain defaultDomain,
      AppianScriptContext parentContext) {
    super(actions, defaultDomain);
    this.initialEvalPath = initialEvalPath;
    this.parentContext = parentContext;
  }

  @Override
  protected EvalPath getInitialEvalPath() {
    return initialEvalPath;
  }

  @Override
  public AppianScriptContext getParentContext() {
    return parentContext;
  }

  @Override
  protected AppianBindings getInitialBindings0() {
    return getParentBindings();
  }

  protected abstract AppianBindings getParentBindings();
}
