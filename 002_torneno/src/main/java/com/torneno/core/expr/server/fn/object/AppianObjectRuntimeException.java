/*
 * Runtime exception for object-function failures: both constructors report
 * ErrorCode.APPIAN_OBJECT_ERROR with the cause text as the only message argument, and the second
 * also chains an underlying throwable.
 */
package com.torneno.core.expr.server.fn.object;

import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

public class AppianObjectRuntimeException extends AppianRuntimeException {
  private static final long serialVersionUID = 1L;

  public AppianObjectRuntimeException(String cause) { 
    super(ErrorCode.APPIAN_OBJECT_ERROR, new Object[] {cause});
  }
 
  public AppianObjectRuntimeException(String cause, Throwable throwable) { 
    super(throwable, ErrorCode.APPIAN_OBJECT_ERROR, new Object[] {cause});
  }
}
