/*
 * Builds a record of the target type from a field-addressable dictionary by matching target
 * property names against the dictionary's keys. Each value found is cast to the target property's
 * type.
 */
package com.torneno.core.type.record;

import com.torneno.core.Data;
import com.torneno.core.expr.portable.PropertyDescriptor;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.data.FieldAddressable;
import com.torneno.core.data.Record;
import com.torneno.core.type.Cast;
import com.torneno.core.expr.portable.common.Session;

/**
 * Cast as record a dictionary
 */

public class CastDictionary extends Cast {

  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session) {
    if (value == null) { return null; }
    FieldAddressable fromFieldAddressable = (FieldAddressable) value;
  
    PropertyDescriptor[] instanceProperties = to.getInstanceProperties();
  
    int length = instanceProperties.length;
    Object[] fields = new Object[length];
    for (int i = 0; i < length; i++) {
      String name = instanceProperties[i].getName();
      // A negative index means the dictionary has no such key, and that field stays null.
      int j = fromFieldAddressable.getIndex(name);
      if (j >= 0) {
        try {
          // Every source value is cast from the dictionary's single element type, from.typeOf(),
          // rather than from a per-field type. A cast that throws is swallowed and leaves the
          // field null.
          fields[i] = Data.cast(instanceProperties[i].getType(), from.typeOf(), fromFieldAddressable.getAtIndex(j), session);
        } catch (Exception e) { }
      }
    }
  
    return (T) new Record(to, fields);
  }
}
