package com.torneno.core.expr;

import com.torneno.core.expr.portable.Value;
import com.torneno.sail.DismissalEvent;

public interface LocalSideEffectListener {
  /**
   * Called when a save occurs.
   */
  public Value<?> onSave(LocalSideEffect saveEvent);

  /**
   * Called when a save request occurs.
   */
  public void onSaveRequest(SaveRequestEvent saveRequest) throws DismissalEvent;
}
