package com.torneno.kougar.mapper.exceptions;

/**
 * More than one converter fits a class and none of them is the most specific.
 */
public class AmbiguousConversionException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public AmbiguousConversionException(Class c, Class first, Class second) {
    super("Ambiguous conversion for " + c.getName() + ": both " + first.getName() + " and " + second.getName() + " apply");
  }
}
