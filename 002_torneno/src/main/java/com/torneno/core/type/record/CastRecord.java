/*
 * Copies fields by name from one record type into another, casting each value from its source
 * field type to the target field type. Target fields absent from the source stay null, except
 * string fields, which become empty strings.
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
 * Casts a record of one type to another record type, matching fields by name.
 */

public class CastRecord extends Cast {

  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session) {
    if (value == null) { return null; }
    FieldAddressable fromFieldAddressable = (FieldAddressable) value;

    PropertyDescriptor[] toInstanceProperties = to.getInstanceProperties();
    PropertyDescriptor[] fromInstanceProperties = from.getInstanceProperties();

    int length = toInstanceProperties.length;
    Object[] fields = new Object[length];
    for (int i = 0; i < length; i++) {
      String name = toInstanceProperties[i].getName();
      // j indexes both the source value and from's property descriptors, so it relies on getIndex
      // positions matching the order of from.getInstanceProperties().
      int j = fromFieldAddressable.getIndex(name);
      Type toFieldType = toInstanceProperties[i].getType();
      if (j >= 0) {
        try {
          // A cast that throws is swallowed and leaves the field null, even for a string-typed
          // target field.
          fields[i] = Data.cast(toFieldType, fromInstanceProperties[j].getType(), fromFieldAddressable.getAtIndex(j), session);
        } catch (Exception e) { }
      } else
      if (toFieldType.equals(Type.STRING)) {
        fields[i] = "";
      }
    }

    return (T) new Record(to, fields);
  }
}
