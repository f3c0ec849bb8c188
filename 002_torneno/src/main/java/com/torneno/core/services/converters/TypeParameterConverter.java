/*
 * Converts a Type parameter into its Integer type id for the mapper. An Object target is handed
 * back to the ParameterConversionMap, keyed by the value's runtime class. Any other target goes
 * through convertValue, which narrows the Long id to int.
 */
package com.torneno.core.services.converters;

import com.torneno.core.Constants;
import com.torneno.core.expr.portable.Type;
import com.torneno.kougar.mapper.ConversionMap;
import com.torneno.kougar.mapper.exceptions.ParameterException;
import com.torneno.kougar.mapper.parameters.ParameterConversionMap;
import com.torneno.kougar.mapper.parameters.ParameterConverter;

public class TypeParameterConverter implements ParameterConverter, Constants {

  public Object convert(Class targetClass, Object value, ConversionMap conversionMap) throws ParameterException {
    if (value == null) return null;

    ParameterConversionMap pcm = (ParameterConversionMap) conversionMap;
    // An Object target gives no hint, so the value's own class picks the converter.
    if(targetClass == Object.class) {
      targetClass = value.getClass();
      return pcm.convert(targetClass, value);
    } else {
      return convertValue(value);
    }
  }

  public static Object convertValue(Object o) {
    if (o == null) return null;
    // A non-Type argument fails here with ClassCastException.
    Type t = (Type) o;

    Long id = t.getTypeId();
    // Narrowing keeps the low 32 bits, e.g. 7L becomes 7; a null id gives null.
    return (id != null) ? Integer.valueOf(id.intValue()) : null;
  }

  public Class getDestinationClass() {
    return Integer.class;
  }

  public Class getConversionClass() {
    return Type.class;
  }

}
