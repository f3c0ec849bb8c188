package com.torneno.core.expr.portable.dataprotocol;

/**
 * Thrown when a key or a value cannot be read from or written to a data protocol.
 */
public class DataProtocolRuntimeException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public DataProtocolRuntimeException(String message) {
    super(message);
  }

  public DataProtocolRuntimeException(String message, Throwable cause) {
    super(message, cause);
  }
}
