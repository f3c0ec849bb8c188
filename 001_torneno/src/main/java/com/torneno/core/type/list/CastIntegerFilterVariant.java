/*
 * Unwraps a portable array of Variants into an array of the target item type as Integers. It keeps
 * the value of each Variant whose long type equals the filter id, or of all Variants when no id is
 * set, and it always drops null elements.
 */
package com.torneno.core.type.list;

import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.PortableArray;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.util.ArrayList;

public class CastIntegerFilterVariant extends Cast {
  private Long filterTypeId;

  public CastIntegerFilterVariant(Type filterType) {
    this.filterTypeId = (filterType != null) ? filterType.getTypeId() : null;
  }

  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session) throws InvalidTypeException {
    if (value == null) {
      return null;
    }

    final int len = PortableArray.getLength(value);
    ArrayList<Object> result = new ArrayList<Object>();
    for (int i = 0; i < len; i++) {
      Object o = PortableArray.get(value, i);
      if (o != null) {
        Variant var = (Variant) o;
        if (filterTypeId == null || filterTypeId.equals(var.getLongType())) {
          // A kept Variant can hold a null value; it still takes a slot and leaves that slot
          // unassigned.
          result.add(var.getValue());
        }
      }
    }

    final Object[] array = to.typeOf().newArray(result.size());
    final int size = result.size();
    for (int i = 0; i < size; i++) {
      Object v = result.get(i);
      if (v != null) {
        // Each non-null kept value must be a Number. For example, Long 7 gives 7 and Double 2.9
        // gives 2, while any other type throws ClassCastException.
        array[i] = ((Number) v).intValue();
      }
    }
    return (T) array;
  }
}
