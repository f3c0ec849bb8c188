/*
 * Unchecked exception whose error code is fixed to FEATURE_TOGGLED_OFF, so callers construct it
 * with no arguments or cause.
 */
package com.torneno.exceptions;

import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

public class ToggledOffException extends AppianRuntimeException {
  private static final long serialVersionUID = 1L;

    public ToggledOffException() {
      super(ErrorCode.FEATURE_TOGGLED_OFF);
    }
}
