package com.torneno.kougar.mapper.parameters;

import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

/**
 * Converts a value of a datatype, given by its id, from its Java form into its engine form.
 */
public interface TypeParameterConversion {

  Object convertParameter(ParameterConversionMap m, Long typeId, Object value) throws InvalidTypeException;
}
