/*
 * Converts record values field by field, pairing each position with the record type's instance
 * property at the same index and delegating each field to the converter for that property's type.
 * convertParameter builds a backend Record from an array, and convertReturn turns a Record or
 * record-like value back into an Object array.
 */
package com.torneno.core.data.converter;

import com.torneno.core.data.Record;
import com.torneno.core.expr.portable.Type;
import com.torneno.kougar.mapper.exceptions.ParameterException;
import com.torneno.kougar.mapper.exceptions.ReturnException;
import com.torneno.kougar.mapper.parameters.ParameterConversionMap;
import com.torneno.kougar.mapper.returns.ReturnConversionMap;
import com.torneno.suiteapi.common.TypeConverter;
import com.torneno.suiteapi.type.NamedTypedValue;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.lang.reflect.Array;

class RecordConverter extends TypeConverter {

  @Override
  public Object convertParameter(ParameterConversionMap m, Long typeId, Object value) throws InvalidTypeException {
    if (value == null) {
      return null;
    }
    final int length = Array.getLength(value);

    final NamedTypedValue[] props = aTypeService.getInstanceProperties(typeId);
    // Field count must equal the type's property count, e.g. three values against two properties
    // throws a ParameterException.
    if (length != props.length) {
      final String msg = "Record value length (" + length + ") does not match instance property length " + "(" + props.length + ")";
      throw new ParameterException(Object[].class, typeId, m, msg);
    }

    // The backend array keeps the incoming array's component type, so each converted field must be
    // assignable to it for Array.set to succeed.
    Object backendValue = Array.newInstance(value.getClass().getComponentType(), length);

    for (int i = 0, propsLength = props.length; i < propsLength; i++) {
      final Long propTypeId = props[i].getInstanceType();
      Object propValue = getParameter(m, propTypeId, Array.get(value, i));
      Array.set(backendValue, i, propValue);
    }

    return new Record(Type.getType(typeId), backendValue);
  }

  @Override
  public Object convertReturn(ReturnConversionMap m, Long typeId, Object value) throws InvalidTypeException {
    if (value == null) {
      return null;
    }

    Object fields[];
    if (value instanceof Record) {
      fields = ((Record) value).getFieldStorageValuesAsArray();
    } else {
      fields = Record.objectArrayOf(value);
    }
    int length = fields.length;

    final NamedTypedValue[] props = aTypeService.getInstanceProperties(typeId);
    // An empty field array against a nonzero property count returns null, while zero fields
    // against zero properties still yields an empty array.
    if (length != props.length) {
      // Special case: an empty value is returned as null rather than failing
      if (length == 0)
        return null;

      final String msg = "Record value length (" + length + ") does not match instance property length " + "(" + props.length + ")";
      throw new ReturnException(Object[].class, fields, m, msg);
    }

    Object[] frontendValue = new Object[length];
    for (int i = 0, propsLength = props.length; i < propsLength; i++) {
      Long propTypeId = props[i].getInstanceType();
      frontendValue[i] = getReturn(m, propTypeId, fields[i]);
    }
    return frontendValue;
  }

}
