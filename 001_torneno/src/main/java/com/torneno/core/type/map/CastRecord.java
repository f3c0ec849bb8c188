/*
 * Copies a Record into an ImmutableDictionary whose keys are the record's field keys and whose
 * values are looked up by each key, in key order.
 */
package com.torneno.core.type.map;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.util.ArrayList;
import java.util.List;

/*
 * This is used to produce a dictionary from a record.
 */
public class CastRecord extends Cast {

  @SuppressWarnings("unchecked")
  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session) throws InvalidTypeException {
    if (value == null) {
      return null;
    }

    com.torneno.core.data.Record record = (com.torneno.core.data.Record) value;

    List<String> fieldKeys = record.keys();
    int length = fieldKeys.size();

    // Sized to the key count so the values line up index for index with fieldKeys; for keys [a, b]
    // it holds getValue(a) then getValue(b).
    List<Value> fields = new ArrayList<Value>(length);
    for (int i = 0; i < length; i++) {
      fields.add(record.getValue(fieldKeys.get(i)));
    }

    return (T) new ImmutableDictionary(fieldKeys, fields);
  }
}
