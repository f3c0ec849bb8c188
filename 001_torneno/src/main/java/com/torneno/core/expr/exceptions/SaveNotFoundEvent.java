package com.torneno.core.expr.exceptions;

import com.torneno.core.expr.SaveCompleted;

/**
 * Ends save mode when evaluation leaves the path to the save target without finding it.
 */
@SuppressWarnings("serial")
public final class SaveNotFoundEvent extends SaveCompleted {

  private static final SaveNotFoundEvent saveNotFoundEvent = new SaveNotFoundEvent();

  public static void signal() {
    throw saveNotFoundEvent;
  }
}
