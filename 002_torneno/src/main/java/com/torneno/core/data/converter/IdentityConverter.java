/*
 * Passes values through unchanged in both directions and ignores the handler and type id, so a
 * null input gives a null output.
 */
package com.torneno.core.data.converter;

import com.torneno.kougar.mapper.parameters.ParameterConversionMap;
import com.torneno.kougar.mapper.returns.ReturnConversionMap;
import com.torneno.suiteapi.common.TypeConverter;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

final class IdentityConverter extends TypeConverter {
  public Object convertParameter(ParameterConversionMap handler, Long type, Object obj) throws InvalidTypeException {
    return obj;
  }

  public Object convertReturn(ReturnConversionMap handler, Long type, Object returnObject) throws InvalidTypeException {
    return returnObject;
  }
}
