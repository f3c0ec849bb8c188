/*
 * Checks that a uuid parameter is text or null and passes it to the engine unchanged, so both its
 * conversion and destination class are String.
 */
package com.torneno.kougar.mapper.parameters;

import com.torneno.kougar.mapper.ConversionMap;
import com.torneno.kougar.mapper.exceptions.ParameterException;

/**
 * Passes a uuid to the engine as the text it is.
 */
public class UuidParameterConverter implements ParameterConverter {
  @Override
  public Object convert(Class targetClass, Object value, ConversionMap conversionMap) throws ParameterException {
    // A null passes through; any non-String value, even a UUID object, is rejected rather than
    // turned into text.
    if (value != null && !(value instanceof String)) {
      // The exception gets the map only when it is a ParameterConversionMap, otherwise null.
      throw new ParameterException(targetClass, value, conversionMap instanceof ParameterConversionMap ? (ParameterConversionMap) conversionMap : null,
          "A uuid must be a String");
    }
    return value;
  }

  @Override
  public Class getConversionClass() {
    return String.class;
  }

  @Override
  public Class getDestinationClass() {
    return String.class;
  }
}
