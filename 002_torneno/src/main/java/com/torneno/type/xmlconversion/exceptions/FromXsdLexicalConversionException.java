package com.torneno.type.xmlconversion.exceptions;

/**
 * Thrown when a string in XSD lexical form cannot be read as a value of the expected Java class.
 */
public class FromXsdLexicalConversionException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public FromXsdLexicalConversionException(String xsdLexicalValue, Class<?> expectedClass, Throwable cause) {
    super("Cannot read the XSD lexical value [" + xsdLexicalValue + "] as " + expectedClass.getName(), cause);
  }
}
