/*
 * Keeps the payloads of Variants whose type id matches the constructor's filter type, or every
 * payload when that type is null, and always drops null entries. Each kept payload is stored as an
 * int through Number.intValue() in a new array of the target's element type.
 */
package com.torneno.core.type.list;

import com.torneno.common.AList;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.type.Cast;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.lang.reflect.Array;

public class CastIntegerFilterVariant extends Cast {
  private Long filterTypeId;

  public CastIntegerFilterVariant(Type filterType) {
    this.filterTypeId = filterType != null ? filterType.getTypeId() : null;
  }

  public <T> T cast(Type<T> to, Type from, Object value, Session session) throws InvalidTypeException {
    if (value == null) return null;
    int length = Array.getLength(value);
    // Perhaps this should have a short-circuit if filterTypeId is null
    AList alist = new AList();
    for (int i = 0; i < length; i++) {
      Object item = Array.get(value, i);
      if (item != null) {
        Variant v = (Variant) item;
        if (filterTypeId == null || filterTypeId.equals(v.getLongType()))
          alist.add(v.getValue());
      }
    }
    Type componentType = to.typeOf();
    int resultLength = alist.size();
    Object result = componentType.newArray(resultLength);
    for (int i = 0; i < resultLength; i++) {
      Object item = alist.get(i);
      // Each kept payload must be a Number; e.g. a Long 7 or a Double 7.8 is stored as 7, and any
      // other class throws ClassCastException.
      if (item != null) Array.set(result, i, ((Number) item).intValue());
    }

    return (T) result;

  }

}
