package com.torneno.core.expr.exceptions;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.SaveCompleted;
import com.torneno.core.expr.SaveRequestEvent;
import com.torneno.core.util.PortablePreconditions;
import com.google.j2objc.annotations.ObjectiveCName;

/**
 * A completed save that carries the dismissal action and the originating
 * {@link SaveRequestEvent}. Call {@link #markHandled()} once the dismissal
 * has been handled.
 */
@ObjectiveCName("DismissalEvent")
public final class DismissalEvent extends SaveCompleted {

  private final SaveRequestEvent.Action action;
  private final SaveRequestEvent saveRequestEvent;

  public DismissalEvent(SaveRequestEvent.Action action, SaveRequestEvent saveRequestEvent) {
    // Both arguments go through checkNotNull at construction. The getters and getGlobalContext
    // rely on these fields being set.
    this.action = PortablePreconditions.checkNotNull(action, "action");
    this.saveRequestEvent = PortablePreconditions.checkNotNull(saveRequestEvent, "saveRequestEvent");
  }

  public SaveRequestEvent getSaveRequestEvent() {
    return this.saveRequestEvent;
  }

  public SaveRequestEvent.Action getAction() {
    return this.action;
  }

  public AppianScriptContext getGlobalContext() {
    // The context is not stored here. It always comes from the originating save request.
    return getSaveRequestEvent().getGlobalContext();
  }

  /**
   * Signals that the dismissal event has been handled.
   */
  public void markHandled() {
    // Handling is reported through the inherited signal().
    signal();
  }

  @Override
  public String toString() {
    // The output spans several lines, with the save request on its own line.
    return getClass().getSimpleName() + "[action:" + action + ",\nsaveRequestEvent:" + saveRequestEvent + "\n]";
  }
}
