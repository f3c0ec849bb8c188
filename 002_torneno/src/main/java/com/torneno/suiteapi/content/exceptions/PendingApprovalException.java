/*
 * Checked error for content whose change is still waiting for approval; each constructor hands its
 * message, cause or both straight to AppianException.
 */
package com.torneno.suiteapi.content.exceptions;

import com.torneno.suiteapi.common.exceptions.AppianException;

/**
 * Thrown when the content has a change waiting for approval.
 */
public class PendingApprovalException extends AppianException {

  private static final long serialVersionUID = 1L;

  public PendingApprovalException() {
    super();
  }

  public PendingApprovalException(String message) {
    super(message);
  }

  public PendingApprovalException(Throwable cause) {
    super(cause);
  }

  public PendingApprovalException(String message, Throwable cause) {
    super(message, cause);
  }
}
