package com.torneno.common.xml;

/**
 * Thrown when a value cannot be converted to or from the Java object that JAXB binds to its type.
 */
public class JaxbConversionException extends Exception {
  private static final long serialVersionUID = 1L;

  public JaxbConversionException(String message) {
    super(message);
  }

  public JaxbConversionException(String message, Throwable cause) {
    super(message, cause);
  }
}
