package com.torneno.core.expr;

import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.exceptions.DismissalEvent;

/**
 * SaveRequestListeners have a vote system for allowing or denying
 * save requests. Any listener can veto a save request. No score 
 * is kept.
 */
public interface SaveRequestListener {
  public Value<?> onSave(SaveEvent evt);
  /**
   * Throwing DismissalEvent vetoes the request, and any single listener can deny it.
   */
  public void onSaveRequest(SaveRequestEvent req) throws DismissalEvent;

}
