package com.torneno.core.expr.exceptions;

import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

/**
 * Delegate class for wrapping relevant fields from a Valid Appian Exception that we shouldn't expose:
 *  <ol>
 *    <li>Detailed StackTrace</li>
 *  </ol>
 */
public class UnwrappedExpressionExceptionDelegate extends AppianException {

  public UnwrappedExpressionExceptionDelegate(final ErrorCode errorCode) {
    // Only the error code is kept, with an empty argument array and no cause.
    super(errorCode, new Object[] {});
  }
}
