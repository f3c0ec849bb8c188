package com.torneno.core.expr;

import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.exceptions.DismissalEvent;

public interface LocalSideEffectListener {
  /**
   * Called when a save occurs, with whether a save request is current and the save request, if
   * any.
   */
  public Value<?> onSave(LocalSideEffect saveEvent, boolean currentSaveRequestNotNull, SaveRequest saveRequest);

  /**
   * Called when a save request occurs.
   */
  public void onSaveRequest(SaveRequestEvent saveRequest) throws DismissalEvent;
}
