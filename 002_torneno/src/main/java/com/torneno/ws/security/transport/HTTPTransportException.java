package com.torneno.ws.security.transport;

import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

/**
 * An HTTP call failed: the connection could not be made, or the server answered with an error
 * status.
 */
public class HTTPTransportException extends AppianException {
  private static final long serialVersionUID = 1L;

  private final int statusCode;

  /**
   * @param statusCode the HTTP status the server answered with, 0 when no answer came
   */
  public HTTPTransportException(ErrorCode errorCode, int statusCode, Object... errorCodeArgs) {
    super(errorCode, errorCodeArgs);
    this.statusCode = statusCode;
  }

  public int getStatusCode() {
    return statusCode;
  }
}
