/*
 * Converts a list to a single scalar by taking its first element and casting that element to the
 * requested target type.
 */
package com.torneno.core.type.common;

import com.torneno.core.Data;
import com.torneno.core.expr.portable.PortableArray;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

/**
 * Takes the first element of a list to a scalar
 */
public class CastHead extends Cast {
  
  @Override
  public <T> T cast(Type<T> to, Type from, Object toCast, Session session) throws InvalidTypeException {
    
    if (toCast == null) {
      return null;
    }
    
    // An empty list has no head, so it yields null instead of failing on index 0.
    if (PortableArray.getLength(toCast) == 0) {
      return null;
    }
    Object item = PortableArray.get(toCast, 0);
    // An element that the source type reports as its null marker becomes a Java null before the
    // nested cast.
    if (from.isNull(item)) {
      item = null;
    }
    // The nested cast uses from.typeOf() as the source type of the item.
    return Data.cast(to, from.typeOf(), item, session);
  }

}
