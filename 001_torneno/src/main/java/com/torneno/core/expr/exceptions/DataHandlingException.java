/*
 * Unchecked exception that carries only a message, with a factory for failed byte deserialization.
 */
package com.torneno.core.expr.exceptions;

public class DataHandlingException extends RuntimeException {

  public DataHandlingException(String message) {
    super(message);
  }

  public static DataHandlingException invalidBytesException() {
    return new DataHandlingException("Data could not be deserialized. The provided bytes are invalid.");
  }

}
