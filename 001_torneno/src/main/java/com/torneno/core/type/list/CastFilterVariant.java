/*
 * Unwraps a portable array of Variants into a new array of the target item type. It keeps the
 * value of each Variant whose long type equals the filter id, or of every Variant when there is no
 * filter id.
 */
package com.torneno.core.type.list;

import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.PortableArray;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.util.ArrayList;

public class CastFilterVariant extends Cast {
  /**
   * This is null when the filter Type is null or has no type id, and then every Variant passes.
   */
  private Long filterTypeId;
  /**
   * When true, null array elements are dropped. When false, each one adds a null entry.
   */
  private boolean skipNull;

  public CastFilterVariant(Type filterType) {
    this(filterType, true);
  }

  public CastFilterVariant(Type filterType, boolean skipNull) {
    this.filterTypeId = (filterType != null) ? filterType.getTypeId() : null;
    this.skipNull = skipNull;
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
        // Long.equals returns false for null, so a Variant with a null long type never matches a
        // set filter.
        if (filterTypeId == null || filterTypeId.equals(var.getLongType())) {
          result.add(var.getValue());
        }
      } else if (!skipNull) {
        result.add(null);
      }
    }

    // The array is sized to the kept entries. Null entries are left unassigned, so they keep the
    // array's default value.
    Object[] array = to.typeOf().newArray(result.size());
    final int size = result.size();
    for (int i = 0; i < size; i++) {
      Object v = result.get(i);
      if (v != null) {
        array[i] = v;
      }
    }
    return (T) array;
  }
}
