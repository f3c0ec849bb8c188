package com.torneno.kougar.mapper.returns;

import com.torneno.kougar.mapper.ConversionMap;
import com.torneno.kougar.mapper.Converter;
import com.torneno.kougar.mapper.exceptions.ReturnException;

/**
 * Converts a value decoded from the engine into a Java class.
 */
public interface ReturnConverter extends Converter {

  @Override
  Object convert(Class targetClass, Object value, ConversionMap conversionMap) throws ReturnException;
}
