/*
 * Turns each item of a list into a string key tagged with the source's element type name,
 * returning a String array of the same length.
 */
package com.torneno.core.type.list;

import com.torneno.core.expr.portable.PortableArray;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

/**
 * Casts each item of a list to a key string of the form "[typeName:value]".
 */
public class CastListOfStringKey extends Cast {

  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session) throws InvalidTypeException {
    if (value == null) {
      return null;
    }

    int length = PortableArray.getLength(value);
    String[] result = new String[length];
    // The tag comes from the source's element type, not the target's.
    String typeName = from.typeOf().getTypeName();

    for (int i = 0; i < length; i++) {
      Object item = PortableArray.get(value, i);
      // A null item gives an empty core, so an element type named Number gives "[Number:]" for
      // null and "[Number:7]" for an item printing as 7.
      String core = item != null ? item.toString() : "";
      result[i] = "[" + typeName + ":" + core + "]";
    }

    return (T) result;
  }

}
