package com.torneno.sail;

import com.torneno.core.expr.bind.AppianBindings;
import com.google.common.base.Preconditions;

/**
 * The state of an interface that keeps nothing between its evaluations: each evaluation starts over
 * from the initial bindings of its source.
 */
public final class StatelessUiState {
  private static final StatelessUiState INSTANCE = new StatelessUiState();

  private StatelessUiState() {
  }

  public static StatelessUiState getInstance() {
    return INSTANCE;
  }

  /**
   * The bindings the next evaluation of the source starts from. With no kept state, only a full
   * evaluation can be made.
   */
  public AppianBindings restore(UiSource uiSource) {
    Preconditions.checkState(uiSource.isFullEvaluation(), "A stateless interface can only be evaluated in full: %s", uiSource);
    return uiSource.getInitialBindings();
  }
}
