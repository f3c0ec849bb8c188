/*
 * Builds an ImmutableDictionary from a FieldAddressable value by pairing its keys with its field
 * values in list order. This happens only when the element types given by typeOf differ; when they
 * match, the value is returned unchanged.
 */
package com.torneno.core.type.map;

import com.torneno.core.data.FieldAddressable;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.util.List;

/*
 * This produces a dictionary from a field addressable value of a different type.
 */
public class CastFieldAddressable extends Cast {
  @SuppressWarnings("unchecked")
  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session) throws InvalidTypeException {
    if (value == null) {
      return null;
    }

    Type toTypeOf = to.typeOf();
    Type fromTypeOf = from.typeOf();
    // The test compares typeOf on both sides, so two types that share an element type skip the
    // conversion and get back the same object.
    if (!fromTypeOf.equals(toTypeOf)) {
      FieldAddressable fieldAddressable = (FieldAddressable) value;

      List<Value> values = fieldAddressable.getFieldsAsList();
      List<String> keys = fieldAddressable.keys();
      return (T) new ImmutableDictionary(keys, values);
    } else {
      return (T) value;
    }
  }
}
