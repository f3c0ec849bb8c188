/*
 * Converts Variant values, which carry their own type id, by looking up the type of the carried
 * value and converting that value with the converter for its type. Parameters arrive as TypedValue
 * and become a Variant of the matching core Type; returns are reduced to a value and type-id pair
 * and handed to frontEndTypedValue.
 */
package com.torneno.core.data.converter;

import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.kougar.mapper.exceptions.ParameterException;
import com.torneno.kougar.mapper.exceptions.ReturnException;
import com.torneno.kougar.mapper.parameters.ParameterConversionMap;
import com.torneno.kougar.mapper.returns.ReturnConversionMap;
import com.torneno.suiteapi.common.TypeConverter;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.lang.reflect.Array;

class VariantConverter extends TypeConverter {

  @Override
  public Object convertParameter(ParameterConversionMap m, Long typeId, Object value) throws InvalidTypeException {
    if (value == null) {
      return null;
    }
    TypedValue typedValue;
    try {
      typedValue = (TypedValue) value;
    } catch (ClassCastException e) {
      throw new ParameterException(TypedValue.class, value, m, "Not a TypedValue");
    }

    Long tvTypeId = typedValue.getInstanceType();
    Type coreType = Type.getType(tvTypeId);
    if (Type.TYPE.equals(coreType) && (typedValue.getValue() instanceof Type)) {
      // Special case. The instance type is Type and the value already is a Type object.
      Object javaObjectOfCorrectType = typedValue.getValue();
      return new Variant(coreType.valueOf(javaObjectOfCorrectType));
    }

    // The inner value is converted using its own type id, not the Variant's typeId argument.
    Object tvBackendValue = getParameter(m, tvTypeId, typedValue.getValue());

    return new Variant(coreType.valueOf(tvBackendValue));
  }

  @Override
  public Object convertReturn(ReturnConversionMap m, Long typeId, Object value) throws InvalidTypeException {
    if (value == null) {
      return null;
    }

    // A back-end Variant becomes an Object[] where el0 is the value and el1 is the type id.
    if (value instanceof Variant) {
      Variant variant = (Variant) value;
      // For example, a Variant with integer type 5 holding 7 becomes {7, 5}; arrays of any length
      // other than two are rejected below.
      value = new Object[] { variant.getValue(), variant.getIntegerType() };
    }

    int length = Array.getLength(value);
    if (length != 2) {
      String msg = "Value must be of length two for type " + typeId + " whose foundation is Variant";
      throw new ReturnException(Object[].class, typeId, m, msg);
    }

    // The type id element is converted to a Long through the ReturnConversionMap.
    Long tvTypeId = m.convert(Long.class, Array.get(value, 1));
    // A missing type id gives null without converting the value.
    if (tvTypeId == null) {
      return null;
    }

    Object tvValue;
    tvValue = getReturn(m, tvTypeId, Array.get(value, 0));
    return frontEndTypedValue(tvTypeId, tvValue);
  }

}
