/*
 * Filters an array of Variants down to the payloads whose type id matches the one captured at
 * construction, then copies them into a new array of the target's element type. A null filter type
 * keeps every non-null Variant. Null source entries are kept as nulls unless skipNull is set,
 * which the one-argument constructor does.
 */
package com.torneno.core.type.list;

import com.torneno.common.AList;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.type.Cast;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.lang.reflect.Array;

public class CastFilterVariant extends Cast {
  private Long filterTypeId;
  private boolean skipNull;
  public CastFilterVariant(Type filterType) {this(filterType, true);}
  public CastFilterVariant(Type filterType, boolean skipNull) {
    this.filterTypeId = filterType != null ? filterType.getTypeId() : null;
    this.skipNull = skipNull;
  }
  public <T> T cast(Type<T> to, Type from, Object value, Session session) throws InvalidTypeException {
    if (value == null) return null;
    // Array.getLength accepts object and primitive arrays alike; a non-array value throws
    // IllegalArgumentException.
    int length = Array.getLength(value);
    // Perhaps this should have a short-circuit if filterTypeId is null
    AList alist = new AList();
    for (int i = 0; i < length; i++) {
      Object item = Array.get(value, i);
      if (item != null) {
        Variant v = (Variant) item;
        if (filterTypeId == null || filterTypeId.equals(v.getLongType()))
          alist.add(v.getValue());
      } else if (!skipNull)
        alist.add(null);
    }
    Type componentType = to.typeOf();
    int resultLength = alist.size();
    Object result = componentType.newArray(resultLength);
    for (int i = 0; i < resultLength; i++) {
      Object item = alist.get(i);
      // Null slots are left at the new array's default instead of being set, so a primitive
      // component array holds 0 there rather than failing in Array.set.
      if (item != null) Array.set(result, i, item);
    }

    return (T) result;
  }
}
