package com.torneno.kougar.mapper.parameters;

/**
 * Turns Java values into the forms the engine takes, by the classes they are declared with.
 */
public final class ParameterPreparer {

  private static final ParameterConversionMap PARAMETER_CONVERSION_MAP = new ParameterConversionMap();

  private ParameterPreparer() {
  }

  public static ParameterConversionMap getParameterConversionMap() {
    return PARAMETER_CONVERSION_MAP;
  }

  /**
   * Converts args[i] as classes[i], for each i.
   */
  public static Object[] prepareParameters(Class<?>[] classes, Object[] args) {
    Object[] params = new Object[args.length];
    for (int i = 0; i < args.length; i++) {
      params[i] = PARAMETER_CONVERSION_MAP.convert(classes[i], args[i]);
    }
    return params;
  }
}
