/*
 * Copies a Record into a Dictionary with the source type's keys, casting each field from its
 * declared key type to the target's item type.
 */
package com.torneno.core.type.dictionary;

import com.torneno.core.Data;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

public class CastRecord extends Cast {

  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session) throws InvalidTypeException {
    if (value == null) {
      return null;
    }
    Type toType = to.typeOf();
    // The count comes from the source type's keys, so the record's field array must hold at least
    // that many entries.
    int length = from.getKeyLength();
    com.torneno.core.data.Record record = (com.torneno.core.data.Record) value;
    Object[] fields = record.getFieldStorageValuesAsArray();
    Object[] result = new Object[length];
    for (int i = 0; i < length; i++) {
      try {
        result[i] = Data.cast(toType, from.getKeyType(i), fields[i], session);
      } catch (Exception e) {
        // A failure on one field stores the item type's null for that field, so one bad field does
        // not abort the whole cast.
        result[i] = toType.nullOf();
      }
    }
    return (T) new Dictionary(from.keys(), result);
  }
}
