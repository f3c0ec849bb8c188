package com.torneno.kougar.mapper.returns;

import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

/**
 * Converts a value of a datatype, given by its id, from its engine form into its Java form.
 */
public interface TypeReturnConversion {

  Object convertReturn(ReturnConversionMap m, Long typeId, Object value) throws InvalidTypeException;
}
