/*
 * Turns each list element into a key string of the form [TypeName:text], using the element type's
 * name and the element's toString(), with a null element giving empty text.
 */
package com.torneno.core.type.list;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.type.Cast;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.lang.reflect.Array;

/**
 * Casts a First Order List to a List of Strings
 */

public class CastListOfStringKey extends Cast {
  public <T> T cast(Type<T> to, Type from, Object value, Session session) throws InvalidTypeException {
    if (value==null) return null;
    int length = Array.getLength(value);
    String[] result = new String[length];
    String typeName = from.typeOf().getTypeName();
    for (int i=0; i<length; i++) {
      Object item = Array.get(value,i);
      String core = item!=null?item.toString():"";
      // For an element type named X and an element 42 this yields "[X:42]".
      result[i] = "["+typeName+":"+core+"]";
    }
    return (T)result;
  }
}
