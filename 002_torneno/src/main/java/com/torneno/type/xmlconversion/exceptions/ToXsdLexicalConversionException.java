package com.torneno.type.xmlconversion.exceptions;

/**
 * Thrown when a Java value cannot be written in the lexical form of its XSD type.
 */
public class ToXsdLexicalConversionException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public ToXsdLexicalConversionException(Object value, Throwable cause) {
    super("Cannot convert the value [" + value + "] to its XSD lexical form", cause);
  }
}
