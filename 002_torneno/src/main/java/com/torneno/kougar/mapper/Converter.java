package com.torneno.kougar.mapper;

/**
 * Converts one value between its engine form and a Java class. The engine has no null integer: it
 * sends Integer.MIN_VALUE instead, which the constants below name.
 */
public interface Converter {

  Integer NULL_INTEGER = Integer.MIN_VALUE;

  Long NULL_INTEGER_LONG = (long) Integer.MIN_VALUE;

  /**
   * @param targetClass the class asked for
   * @param value the value to convert, may be null
   * @param conversionMap the map this converter was found in, for converting nested values
   */
  Object convert(Class targetClass, Object value, ConversionMap conversionMap);

  /**
   * The Java class this converter is registered for.
   */
  Class getConversionClass();
}
