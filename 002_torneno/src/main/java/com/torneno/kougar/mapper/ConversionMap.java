package com.torneno.kougar.mapper;

/**
 * The converters of one direction between the engine and Java, found by Java class.
 */
public abstract class ConversionMap {

  /**
   * Converts a value for the given class. A null value gives null.
   */
  public abstract <T> T convert(Class<T> c, Object value);

  /**
   * The name of the kind of value an object is, for messages.
   */
  public abstract String getObjectType(Object obj);

  /**
   * The name of the class a value for the given class is converted into, for messages.
   */
  public abstract String getConvertedType(Class c);
}
