package com.torneno.kougar.mapper.returns;

import com.torneno.kougar.mapper.ConversionMap;
import com.torneno.kougar.mapper.Converter;
import com.torneno.kougar.mapper.exceptions.ReturnException;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Converts values decoded from the engine into Java classes. The engine sends integers, floats,
 * characters, symbols (String), vectors of each (int[], double[], byte[], String[]), general lists
 * (Object[]) and dictionaries (a List of [key, value] pairs).
 * <p>
 * A dictionary becomes a Map, or a bean whose setters are named after its keys. A list of
 * [property name, values, child] triads is a table with one column per property, and becomes an
 * array of beans, one per row. Arrays are converted element by element.
 */
public class ReturnConversionMap extends ConversionMap {

  private static final String CHARACTER_ENCODING = "UTF-8";
  private static final String BUILD_FROM_MAP = "buildFromMap";

  private static final Map<Class<?>, Class<?>> BOXES = new HashMap<Class<?>, Class<?>>();

  static {
    BOXES.put(int.class, Integer.class);
    BOXES.put(long.class, Long.class);
    BOXES.put(short.class, Short.class);
    BOXES.put(byte.class, Byte.class);
    BOXES.put(double.class, Double.class);
    BOXES.put(float.class, Float.class);
    BOXES.put(boolean.class, Boolean.class);
    BOXES.put(char.class, Character.class);
  }

  private final Map<Class<?>, ReturnConverter> converters = new HashMap<Class<?>, ReturnConverter>();
  private final Map<Class<?>, Map<String, Method>> setters = new ConcurrentHashMap<Class<?>, Map<String, Method>>();

  private final ReturnConverter wideConverter = new WideConverter();
  private final ReturnConverter arrayConverter = new ArrayConverter();
  private final ReturnConverter narrowConverter = new BeanConverter();

  public ReturnConversionMap() {
    for (Class<?> c : new Class<?>[] {Integer.class, Long.class, Short.class, Byte.class, Double.class, Float.class}) {
      register(new NumberConverter(c));
    }
    register(new StringConverter());
    register(new CharacterConverter());
    register(new BooleanConverter());
    register(new MapConverter());
    register(new ObjectConverter());
  }

  private void register(ReturnConverter converter) {
    converters.put(converter.getConversionClass(), converter);
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T> T convert(Class<T> c, Object value) throws ReturnException {
    return (T) convertInner(c, value);
  }

  /**
   * A registered converter for the class comes first. A value that already is of the class is kept,
   * and any other value goes to the converter lookupConverter finds.
   */
  protected Object convertInner(Class fromClass, Object value) throws ReturnException {
    if (value == null) {
      return null;
    }
    Class target = box(fromClass);
    ReturnConverter converter = safeConverter(target);
    if (converter == null && target.isInstance(value)) {
      converter = wideConverter(target);
    }
    if (converter == null) {
      converter = lookupConverter(target);
    }
    return converter.convert(target, value, this);
  }

  /**
   * The registered converter of the class, else the array converter for an array class, else the
   * bean converter.
   */
  public ReturnConverter lookupConverter(Class fromClass) {
    ReturnConverter converter = safeConverter(box(fromClass));
    if (converter != null) {
      return converter;
    }
    if (fromClass.isArray()) {
      return arrayConverter(fromClass);
    }
    return narrowConverter(fromClass);
  }

  /**
   * The converter registered for exactly this class, or null.
   */
  public ReturnConverter safeConverter(Class fromClass) {
    return converters.get(fromClass);
  }

  /**
   * Keeps a value that already is of the class.
   */
  public ReturnConverter wideConverter(Class fromClass) {
    return wideConverter;
  }

  /**
   * Builds an array of the class's component type, converting each element.
   */
  public ReturnConverter arrayConverter(Class fromClass) {
    return arrayConverter;
  }

  /**
   * Builds a bean of the class from a dictionary.
   */
  public ReturnConverter narrowConverter(Class fromClass) {
    return narrowConverter;
  }

  /**
   * The converter of a datatype's values. This map knows no datatypes and gives null; a map that
   * does overrides it.
   */
  public TypeReturnConversion getReturnTypeConverter(Long typeId) throws Exception {
    return null;
  }

  @Override
  public String getObjectType(Object ob) {
    if (ob == null) {
      return "null";
    }
    if (ob instanceof List) {
      return "dictionary";
    }
    return ob.getClass().getSimpleName();
  }

  @Override
  public String getConvertedType(Class c) {
    return box(c).getName();
  }

  private static Class<?> box(Class<?> c) {
    Class<?> boxed = BOXES.get(c);
    return boxed != null ? boxed : c;
  }

  /**
   * A dictionary is a List of [key, value] pairs.
   */
  private static boolean isDictionary(Object value) {
    if (!(value instanceof List)) {
      return false;
    }
    for (Object entry : (List<?>) value) {
      if (!(entry instanceof Object[]) || ((Object[]) entry).length < 2) {
        return false;
      }
    }
    return true;
  }

  /**
   * The public one-argument setters of a class, by property name in lower case. "setNcase" is found
   * under "ncase".
   */
  private Map<String, Method> settersOf(Class<?> c) {
    Map<String, Method> found = setters.get(c);
    if (found == null) {
      found = new HashMap<String, Method>();
      for (Method method : c.getMethods()) {
        String name = method.getName();
        if (name.length() > 3 && name.startsWith("set") && method.getParameterTypes().length == 1 &&
            !Modifier.isStatic(method.getModifiers())) {
          String property = name.substring(3).toLowerCase(Locale.ENGLISH);
          if (!found.containsKey(property)) {
            found.put(property, method);
          }
        }
      }
      setters.put(c, found);
    }
    return found;
  }

  /**
   * Sets one property of a bean. A key without a setter is skipped, as is a null for a primitive.
   */
  private void setProperty(Object bean, Object key, Object value) {
    String property = convert(String.class, key);
    if (property == null) {
      return;
    }
    Method setter = settersOf(bean.getClass()).get(property.toLowerCase(Locale.ENGLISH));
    if (setter == null) {
      return;
    }
    Class<?> parameterClass = setter.getParameterTypes()[0];
    Object converted = convert(parameterClass, value);
    if (converted == null && parameterClass.isPrimitive()) {
      return;
    }
    try {
      setter.invoke(bean, converted);
    } catch (IllegalAccessException e) {
      throw new ReturnException(bean.getClass(), value, this, e);
    } catch (InvocationTargetException e) {
      throw new ReturnException(bean.getClass(), value, this, e.getCause());
    }
  }

  private Object newBean(Class<?> c, Object value) {
    try {
      return c.getConstructor().newInstance();
    } catch (ReflectiveOperationException e) {
      throw new ReturnException(c, value, this, e);
    }
  }

  private static final class WideConverter extends AbstractReturnConverter {
    @Override
    public Class getConversionClass() {
      return Object.class;
    }

    @Override
    public Object convert(Class targetClass, Object value, ConversionMap conversionMap) {
      if (value == null || targetClass.isInstance(value)) {
        return value;
      }
      throw new ReturnException(targetClass, value, (ReturnConversionMap) conversionMap);
    }
  }

  private static final class ObjectConverter extends AbstractReturnConverter {
    @Override
    public Class getConversionClass() {
      return Object.class;
    }

    @Override
    public Object convert(Class targetClass, Object value, ConversionMap conversionMap) {
      return value;
    }
  }

  /**
   * The engine's null integer, Integer.MIN_VALUE, gives null for the integral classes.
   */
  private static final class NumberConverter extends AbstractReturnConverter {
    private final Class<?> numberClass;

    NumberConverter(Class<?> numberClass) {
      this.numberClass = numberClass;
    }

    @Override
    public Class getConversionClass() {
      return numberClass;
    }

    @Override
    public Object convert(Class targetClass, Object value, ConversionMap conversionMap) {
      if (value == null) {
        return null;
      }
      Number number;
      if (value instanceof Number) {
        number = (Number) value;
      } else if (value instanceof Boolean) {
        number = ((Boolean) value).booleanValue() ? 1 : 0;
      } else if (value instanceof String) {
        try {
          number = Double.valueOf((String) value);
        } catch (NumberFormatException e) {
          throw new ReturnException(targetClass, value, (ReturnConversionMap) conversionMap, e);
        }
      } else {
        throw new ReturnException(targetClass, value, (ReturnConversionMap) conversionMap);
      }
      boolean integral = numberClass != Double.class && numberClass != Float.class;
      if (integral && Converter.NULL_INTEGER.equals(number)) {
        return null;
      }
      if (numberClass == Integer.class) {
        return number.intValue();
      } else if (numberClass == Long.class) {
        return number.longValue();
      } else if (numberClass == Short.class) {
        return number.shortValue();
      } else if (numberClass == Byte.class) {
        return number.byteValue();
      } else if (numberClass == Float.class) {
        return number.floatValue();
      }
      return number.doubleValue();
    }
  }

  /**
   * Character vectors are UTF-8 text.
   */
  private static final class StringConverter extends AbstractReturnConverter {
    @Override
    public Class getConversionClass() {
      return String.class;
    }

    @Override
    public Object convert(Class targetClass, Object value, ConversionMap conversionMap) {
      if (value == null || value instanceof String) {
        return value;
      }
      byte[] bytes = null;
      if (value instanceof byte[]) {
        bytes = (byte[]) value;
      } else if (value instanceof Byte) {
        bytes = new byte[] {(Byte) value};
      }
      if (bytes != null) {
        try {
          return new String(bytes, CHARACTER_ENCODING);
        } catch (UnsupportedEncodingException e) {
          throw new ReturnException(targetClass, value, (ReturnConversionMap) conversionMap, e);
        }
      }
      if (value instanceof Number || value instanceof Boolean || value instanceof Character) {
        return String.valueOf(value);
      }
      throw new ReturnException(targetClass, value, (ReturnConversionMap) conversionMap);
    }
  }

  /**
   * An engine character is one byte of UTF-8 text, read as a character vector of one.
   */
  private static final class CharacterConverter extends AbstractReturnConverter {
    @Override
    public Class getConversionClass() {
      return Character.class;
    }

    @Override
    public Object convert(Class targetClass, Object value, ConversionMap conversionMap) {
      if (value == null || value instanceof Character) {
        return value;
      }
      if (value instanceof Byte) {
        return conversionMap.convert(String.class, value).charAt(0);
      }
      throw new ReturnException(targetClass, value, (ReturnConversionMap) conversionMap);
    }
  }

  /**
   * The engine has no booleans: integers stand for them, 0 being false.
   */
  private static final class BooleanConverter extends AbstractReturnConverter {
    @Override
    public Class getConversionClass() {
      return Boolean.class;
    }

    @Override
    public Object convert(Class targetClass, Object value, ConversionMap conversionMap) {
      if (value == null || value instanceof Boolean) {
        return value;
      }
      if (value instanceof Number) {
        if (Converter.NULL_INTEGER.equals(value)) {
          return null;
        }
        return ((Number) value).intValue() != 0;
      }
      if (value instanceof String) {
        return Boolean.valueOf((String) value);
      }
      throw new ReturnException(targetClass, value, (ReturnConversionMap) conversionMap);
    }
  }

  /**
   * A dictionary becomes a Map with String keys, in the dictionary's order. Values that are
   * dictionaries become Maps too; other values are kept as decoded.
   */
  private static final class MapConverter extends AbstractReturnConverter {
    @Override
    public Class getConversionClass() {
      return Map.class;
    }

    @Override
    public Object convert(Class targetClass, Object value, ConversionMap conversionMap) {
      if (value == null || value instanceof Map) {
        return value;
      }
      ReturnConversionMap map = (ReturnConversionMap) conversionMap;
      if (!isDictionary(value)) {
        throw new ReturnException(targetClass, value, map, "not a dictionary");
      }
      Map<String, Object> result = new LinkedHashMap<String, Object>();
      for (Object entry : (List<?>) value) {
        Object[] pair = (Object[]) entry;
        Object entryValue = pair[1];
        if (isDictionary(entryValue)) {
          entryValue = convert(targetClass, entryValue, conversionMap);
        }
        result.put(map.convert(String.class, pair[0]), entryValue);
      }
      return result;
    }
  }

  /**
   * Arrays convert element by element. A table (a List of [property name, values, child] triads)
   * gives one element per row, built from the values at that row's index.
   */
  private static final class ArrayConverter extends AbstractReturnConverter {
    @Override
    public Class getConversionClass() {
      return Object[].class;
    }

    @Override
    public Object convert(Class targetClass, Object value, ConversionMap conversionMap) {
      if (value == null) {
        return null;
      }
      ReturnConversionMap map = (ReturnConversionMap) conversionMap;
      Class<?> component = targetClass.getComponentType();
      if (value.getClass().isArray()) {
        int length = Array.getLength(value);
        Object result = Array.newInstance(component, length);
        for (int i = 0; i < length; i++) {
          Object element = map.convertInner(component, Array.get(value, i));
          if (element != null || !component.isPrimitive()) {
            Array.set(result, i, element);
          }
        }
        return result;
      }
      if (value instanceof List) {
        return table(component, (List<?>) value, map);
      }
      throw new ReturnException(targetClass, value, map);
    }

    private Object table(Class<?> component, List<?> columns, ReturnConversionMap map) {
      int rows = 0;
      for (Object column : columns) {
        if (column instanceof Object[] && ((Object[]) column).length > 1 && ((Object[]) column)[1] != null &&
            ((Object[]) column)[1].getClass().isArray()) {
          rows = Array.getLength(((Object[]) column)[1]);
          break;
        }
      }
      Object result = Array.newInstance(component, rows);
      for (int i = 0; i < rows; i++) {
        Object bean = map.newBean(component, columns);
        for (Object column : columns) {
          if (!(column instanceof Object[])) {
            continue;
          }
          Object[] triad = (Object[]) column;
          if (triad.length < 2 || triad[1] == null || !triad[1].getClass().isArray() || Array.getLength(triad[1]) <= i) {
            continue;
          }
          map.setProperty(bean, triad[0], Array.get(triad[1], i));
        }
        Array.set(result, i, bean);
      }
      return result;
    }
  }

  /**
   * A class with a static buildFromMap(List, ConversionMap) builds itself from the dictionary.
   * Any other class needs a public no-argument constructor, and each key sets the property of the
   * same name, ignoring case; keys without a setter are skipped.
   */
  private static final class BeanConverter extends AbstractReturnConverter {
    @Override
    public Class getConversionClass() {
      return Object.class;
    }

    @Override
    public Object convert(Class targetClass, Object value, ConversionMap conversionMap) {
      if (value == null) {
        return null;
      }
      ReturnConversionMap map = (ReturnConversionMap) conversionMap;
      if (!isDictionary(value)) {
        throw new ReturnException(targetClass, value, map, "not a dictionary");
      }
      Method build = buildFromMap(targetClass);
      if (build != null) {
        try {
          return build.invoke(null, value, map);
        } catch (IllegalAccessException e) {
          throw new ReturnException(targetClass, value, map, e);
        } catch (InvocationTargetException e) {
          throw new ReturnException(targetClass, value, map, e.getCause());
        }
      }
      Object bean = map.newBean(targetClass, value);
      for (Object entry : (List<?>) value) {
        Object[] pair = (Object[]) entry;
        map.setProperty(bean, pair[0], pair[1]);
      }
      return bean;
    }

    private static Method buildFromMap(Class<?> c) {
      try {
        Method method = c.getMethod(BUILD_FROM_MAP, List.class, ConversionMap.class);
        return Modifier.isStatic(method.getModifiers()) && c.isAssignableFrom(method.getReturnType()) ? method : null;
      } catch (NoSuchMethodException e) {
        return null;
      }
    }
  }
}
