package com.torneno.common.config;

import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

/**
 * A configuration error that must stop the start of the server: config object loading passes it
 * on instead of logging it.
 */
public class FatalConfigurationException extends AppianRuntimeException {
  private static final long serialVersionUID = 1L;

  public FatalConfigurationException(ErrorCode errorCode, Object... errorCodeArgs) {
    super(errorCode, errorCodeArgs);
  }

  public FatalConfigurationException(Throwable cause, ErrorCode errorCode, Object... errorCodeArgs) {
    super(cause, errorCode, errorCodeArgs);
  }
}
