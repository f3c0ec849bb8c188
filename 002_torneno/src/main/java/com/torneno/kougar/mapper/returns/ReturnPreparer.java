package com.torneno.kougar.mapper.returns;

/**
 * Turns values decoded from the engine into the Java classes their callers ask for.
 */
public final class ReturnPreparer {

  private static final ReturnConversionMap RETURN_CONVERSION_MAP = new ReturnConversionMap();

  private ReturnPreparer() {
  }

  public static ReturnConversionMap getReturnConversionMap() {
    return RETURN_CONVERSION_MAP;
  }

  /**
   * For example, a decoded dictionary gives a Map for Map.class and a bean for a bean class, and
   * an int[] gives an Integer[] for Integer[].class.
   */
  public static Object prepareReturn(Class c, Object value) {
    return RETURN_CONVERSION_MAP.convert(c, value);
  }
}
