/*
 * Builds the message for a failed Java-to-engine conversion from the target class, a description
 * of the value, and either a detail text or a cause. A given cause is also kept as the exception's
 * cause.
 */
package com.torneno.kougar.mapper.exceptions;

import com.torneno.kougar.mapper.parameters.ParameterConversionMap;

/**
 * A Java value could not be converted into its engine form.
 */
public class ParameterException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public ParameterException(Class c, Object value, ParameterConversionMap map, String message) {
    super("Cannot convert parameter " + describe(value, map) + " for " + (c == null ? null : c.getName()) +
        (message == null ? "" : ": " + message));
  }

  public ParameterException(Class c, Object value, ParameterConversionMap map, Throwable cause) {
    super("Cannot convert parameter " + describe(value, map) + " for " + (c == null ? null : c.getName()) + ": " +
        cause, cause);
  }

  private static String describe(Object value, ParameterConversionMap map) {
    if (value == null) {
      return "null";
    }
    // With a map, the map names the value; for ParameterConversionMap that is the simple name,
    // such as Integer. Without a map, it is the full name, such as java.lang.Integer.
    return map != null ? map.getObjectType(value) : value.getClass().getName();
  }
}
