package com.torneno.kougar.mapper.returns;

/**
 * Base of the return converters: each names the Java class it produces.
 */
public abstract class AbstractReturnConverter implements ReturnConverter {

  @Override
  public abstract Class getConversionClass();
}
