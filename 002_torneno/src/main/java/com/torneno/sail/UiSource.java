package com.torneno.sail;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.SaveRequestEvent;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.reaction.ExternalSideEffectListener;
import com.torneno.core.sail.UiSourceBindings;

import java.util.Optional;

/**
 * Where an interface comes from: its expression, the bindings it starts from, the domain of its
 * unqualified names and the actions that end it. A {@link UiService} evaluates it.
 */
public abstract class UiSource {
  public static final Id FLOW_UPLOADS = UiSourceBindings.FLOW_UPLOADS;
  public static final SaveRequestEvent.Action SUBMIT = new SaveRequestEvent.Action("submit", new Id(Domain.FLOW, "submit"), true, true);

  private final SaveRequestEvent.Action[] actions;
  private final Domain defaultDomain;
  private boolean fullEvaluation;

  protected UiSource(SaveRequestEvent.Action[] actions, Domain defaultDomain) {
    this.actions = actions;
    this.defaultDomain = defaultDomain;
  }

  public Domain getDefaultDomain() {
    return defaultDomain;
  }

  /**
   * Asks for the interface to be evaluated in full from its initial bindings rather than from a
   * kept state.
   */
  public void fallbackToFullEvaluation() {
    this.fullEvaluation = true;
  }

  public boolean isFullEvaluation() {
    return fullEvaluation;
  }

  public AppianBindings getInitialBindings() {
    return getInitialBindings0();
  }

  protected abstract AppianBindings getInitialBindings0();

  protected abstract EvalPath getInitialEvalPath();

  protected abstract String getDesignerUiExpression();

  /**
   * The context whose expression environment and eval path encoding the interface is evaluated with.
   */
  public abstract AppianScriptContext getParentContext();

  /**
   * The listener told of the external side effects (smart services) the interface runs; none by
   * default.
   */
  protected Optional<ExternalSideEffectListener> getExternalSideEffectListener() {
    return Optional.empty();
  }
}
