package com.torneno.kougar.mapper.parameters;

import com.torneno.kougar.mapper.ConversionMap;
import com.torneno.kougar.mapper.Converter;
import com.torneno.kougar.mapper.exceptions.AmbiguousConversionException;
import com.torneno.kougar.mapper.exceptions.ParameterException;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Converts Java values into the forms the engine takes: integers (Integer, int[]), floats (Double,
 * double[]), symbols (String, String[]), general lists (Object[]) and dictionaries (a List of
 * [key, value] pairs). The engine has 32-bit integers only, and no booleans: true and false go as
 * 1 and 0. A null integer goes as Integer.MIN_VALUE.
 */
public class ParameterConversionMap extends ConversionMap {

  private final Map<Class<?>, ParameterConverter> converters = new LinkedHashMap<Class<?>, ParameterConverter>();

  public ParameterConversionMap() {
    for (Class<?> c : new Class<?>[] {Integer.class, Long.class, Short.class, Byte.class, int.class, long.class,
        short.class, byte.class}) {
      register(new SimpleConverter(c, Integer.class));
    }
    for (Class<?> c : new Class<?>[] {Double.class, Float.class, double.class, float.class}) {
      register(new SimpleConverter(c, Double.class));
    }
    register(new SimpleConverter(Boolean.class, Integer.class));
    register(new SimpleConverter(boolean.class, Integer.class));
    register(new SimpleConverter(String.class, String.class));
    register(new SimpleConverter(Map.class, List.class));
  }

  private void register(ParameterConverter converter) {
    converters.put(converter.getConversionClass(), converter);
  }

  /**
   * Converts a value declared as class c. A value declared as Object is converted by its own
   * class.
   */
  @Override
  @SuppressWarnings("unchecked")
  public <T> T convert(Class<T> c, Object obj) throws ParameterException {
    if (obj == null) {
      return null;
    }
    Class<?> declared = c == null || c == Object.class ? obj.getClass() : c;
    ParameterConverter converter = lookupConverter(declared);
    if (converter == null) {
      throw new ParameterException(declared, obj, this, "no converter");
    }
    return (T) converter.convert(declared, obj, this);
  }

  /**
   * The converter registered for exactly this class, or null.
   */
  public ParameterConverter safeConverter(Class c) {
    return converters.get(c);
  }

  /**
   * The converter registered for the class, else the one for its nearest registered supertype,
   * else the array converter for an array class. Null when none applies.
   *
   * @throws AmbiguousConversionException when two unrelated supertypes are registered
   */
  public ParameterConverter lookupConverter(Class lookupClass) throws AmbiguousConversionException {
    ParameterConverter converter = safeConverter(lookupClass);
    if (converter != null) {
      return converter;
    }
    Class<?> best = null;
    for (Class<?> registered : converters.keySet()) {
      if (registered.isAssignableFrom(lookupClass)) {
        if (best == null || best.isAssignableFrom(registered)) {
          best = registered;
        } else if (!registered.isAssignableFrom(best)) {
          throw new AmbiguousConversionException(lookupClass, best, registered);
        }
      }
    }
    if (best != null) {
      return converters.get(best);
    }
    if (lookupClass.isArray()) {
      return new ArrayConverter(lookupClass);
    }
    return null;
  }

  /**
   * The converter of a datatype's values. This map knows no datatypes and gives null; a map that
   * does overrides it.
   */
  public TypeParameterConversion getParameterTypeConverter(Long typeId) throws Exception {
    return null;
  }

  @Override
  public String getObjectType(Object obj) {
    return obj == null ? "null" : obj.getClass().getSimpleName();
  }

  @Override
  public String getConvertedType(Class c) {
    ParameterConverter converter = lookupConverter(c);
    return converter == null ? null : converter.getDestinationClass().getName();
  }

  /**
   * Numbers, booleans, strings and maps.
   */
  private static final class SimpleConverter implements ParameterConverter {
    private final Class<?> conversionClass;
    private final Class<?> destinationClass;

    SimpleConverter(Class<?> conversionClass, Class<?> destinationClass) {
      this.conversionClass = conversionClass;
      this.destinationClass = destinationClass;
    }

    @Override
    public Object convert(Class targetClass, Object value, ConversionMap conversionMap) throws ParameterException {
      ParameterConversionMap map = (ParameterConversionMap) conversionMap;
      if (destinationClass == Integer.class) {
        if (value instanceof Boolean) {
          return ((Boolean) value).booleanValue() ? 1 : 0;
        }
        if (value instanceof Number) {
          if (value instanceof Long && ((Long) value).longValue() != ((Long) value).intValue()) {
            throw new ParameterException(targetClass, value, map, "outside 32-bit integer range");
          }
          return ((Number) value).intValue();
        }
      } else if (destinationClass == Double.class && value instanceof Number) {
        return ((Number) value).doubleValue();
      } else if (destinationClass == String.class) {
        return value.toString();
      } else if (destinationClass == List.class && value instanceof Map) {
        List<Object[]> dictionary = new ArrayList<Object[]>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
          dictionary.add(new Object[] {String.valueOf(entry.getKey()), map.convert(Object.class, entry.getValue())});
        }
        return dictionary;
      }
      throw new ParameterException(targetClass, value, map, "expected " + conversionClass.getName());
    }

    @Override
    public Class getDestinationClass() {
      return destinationClass;
    }

    @Override
    public Class getConversionClass() {
      return conversionClass;
    }
  }

  /**
   * Arrays of integral numbers or booleans go as int[], of floating numbers as double[], of
   * strings as String[], and any other array as Object[], each element by its own converter.
   */
  private static final class ArrayConverter implements ParameterConverter {
    private final Class<?> arrayClass;

    ArrayConverter(Class<?> arrayClass) {
      this.arrayClass = arrayClass;
    }

    @Override
    public Object convert(Class targetClass, Object value, ConversionMap conversionMap) throws ParameterException {
      ParameterConversionMap map = (ParameterConversionMap) conversionMap;
      Class<?> component = arrayClass.getComponentType();
      Class<?> destination = getDestinationClass();
      int length = Array.getLength(value);
      Object result = Array.newInstance(destination.getComponentType(), length);
      for (int i = 0; i < length; i++) {
        Class<?> elementClass = destination == Object[].class ? Object.class : component;
        Object element = map.convert(elementClass, Array.get(value, i));
        if (element == null && destination == int[].class) {
          element = Converter.NULL_INTEGER;
        } else if (element == null && destination == double[].class) {
          element = Double.NaN;
        }
        Array.set(result, i, element);
      }
      return result;
    }

    @Override
    public Class getDestinationClass() {
      Class<?> component = arrayClass.getComponentType();
      if (component.isPrimitive() ? component != double.class && component != float.class && component != char.class
          : Number.class.isAssignableFrom(component) && component != Double.class && component != Float.class ||
          component == Boolean.class) {
        return int[].class;
      }
      if (component == double.class || component == float.class || component == Double.class || component == Float.class) {
        return double[].class;
      }
      if (component == String.class) {
        return String[].class;
      }
      return Object[].class;
    }

    @Override
    public Class getConversionClass() {
      return arrayClass;
    }
  }
}
