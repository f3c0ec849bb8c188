package com.torneno.kougar.mapper.parameters;

import com.torneno.kougar.mapper.ConversionMap;
import com.torneno.kougar.mapper.Converter;
import com.torneno.kougar.mapper.exceptions.ParameterException;

/**
 * Converts a Java value of its conversion class into the form the engine takes.
 */
public interface ParameterConverter extends Converter {

  @Override
  Object convert(Class targetClass, Object value, ConversionMap conversionMap) throws ParameterException;

  /**
   * The class of the engine form this converter produces.
   */
  Class getDestinationClass();
}
