/*
 * Builds one message for a failed engine-to-Java conversion from the target class, the returned
 * value's kind and an optional detail. The Throwable constructor uses the cause's text as that
 * detail and also keeps the cause.
 */
package com.torneno.kougar.mapper.exceptions;

import com.torneno.kougar.mapper.returns.ReturnConversionMap;

/**
 * A value from the engine could not be converted into the Java class asked for.
 */
public class ReturnException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public ReturnException(Class c, Object value, ReturnConversionMap map) {
    super(message(c, value, map, null));
  }

  public ReturnException(Class c, Object value, ReturnConversionMap map, String message) {
    super(message(c, value, map, message));
  }

  public ReturnException(Class c, Object value, ReturnConversionMap map, Throwable cause) {
    super(message(c, value, map, String.valueOf(cause)), cause);
  }

  private static String message(Class c, Object value, ReturnConversionMap map, String message) {
    String type = value == null ? "null" : map != null ? map.getObjectType(value) : value.getClass().getName();
    // For example, an Integer target, a null value and no detail give "Cannot convert returned
    // null to java.lang.Integer".
    return "Cannot convert returned " + type + " to " + (c == null ? null : c.getName()) +
        (message == null ? "" : ": " + message);
  }
}
