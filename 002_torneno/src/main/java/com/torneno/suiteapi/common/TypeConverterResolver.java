package com.torneno.suiteapi.common;

import com.torneno.kougar.mapper.parameters.ParameterConversionMap;
import com.torneno.kougar.mapper.returns.ReturnConversionMap;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;
import com.torneno.type.AppianTypeLong;
import com.torneno.type.TypeClassResolver;

import java.util.HashMap;
import java.util.Map;

/**
 * The converters for the datatypes whose values need no more than a change of Java class: numbers,
 * text, booleans, dates and the ids of suite objects. A value goes to the engine as the class it
 * has, and comes back as the class TypeClassResolver gives for its type.
 */
public final class TypeConverterResolver {

  private static final TypeConverter CLASS_CONVERTER = new ClassTypeConverter();

  private static final Long[] CLASS_CONVERTED_TYPES = {AppianTypeLong.INTEGER, AppianTypeLong.DOUBLE,
      AppianTypeLong.STRING, AppianTypeLong.USERNAME, AppianTypeLong.GROUP, AppianTypeLong.CURRENCY,
      AppianTypeLong.DATE, AppianTypeLong.TIME, AppianTypeLong.TIMESTAMP, AppianTypeLong.FOLDER,
      AppianTypeLong.DOCUMENT, AppianTypeLong.BOOLEAN, AppianTypeLong.INTERVAL_D_S, AppianTypeLong.PASSWORD,
      AppianTypeLong.EMAIL_ADDRESS, AppianTypeLong.PROCESS, AppianTypeLong.PROCESS_MODEL, AppianTypeLong.TASK};

  private static final Map<Long, TypeConverter> DEFAULT_MAPPINGS = new HashMap<Long, TypeConverter>();

  static {
    createTypeConverterMappings(DEFAULT_MAPPINGS);
  }

  private TypeConverterResolver() {
  }

  /**
   * Puts the default converters into the given map, by type id.
   */
  public static void createTypeConverterMappings(Map<Long, TypeConverter> typeConverterMappings) {
    for (Long typeId : CLASS_CONVERTED_TYPES) {
      typeConverterMappings.put(typeId, CLASS_CONVERTER);
    }
  }

  /**
   * The default converter of the type; a type without one has its values converted by class.
   */
  public static TypeConverter getTypeConverter(Long typeId) {
    TypeConverter converter = DEFAULT_MAPPINGS.get(typeId);
    return converter != null ? converter : CLASS_CONVERTER;
  }

  private static final class ClassTypeConverter extends TypeConverter {
    @Override
    public Object convertParameter(ParameterConversionMap m, Long typeId, Object value) throws InvalidTypeException {
      return m.convert(Object.class, value);
    }

    @Override
    public Object convertReturn(ReturnConversionMap m, Long typeId, Object value) throws InvalidTypeException {
      return m.convert(TypeClassResolver.getTypeClass(typeId, aTypeService), value);
    }
  }
}
