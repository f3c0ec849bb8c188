/*
 * Renders a list value as one string, joining each element's text with "; " and wrapping the
 * result in braces when the elements are themselves lists. A non-list value is treated as a
 * one-element list. Each element is converted through Data.toString using the element type.
 */
package com.torneno.core.type.string;

import com.torneno.core.Data;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.type.Cast;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.lang.reflect.Array;

/**
 * Cast a list value to a delimited string.
 */
public class CastList
extends Cast
{
  private static final String BEGIN_LIST_OF_LIST = "{";
  private static final String END_LIST_OF_LIST = "}";
  private static final String DEFAULT_DELIMITER = ";";
  private static final String DEFAULT_DELIMITER_WITH_SPACE = DEFAULT_DELIMITER + " ";

  public <T> T cast(Type<T> to, Type from, Object value, Session session)
  throws InvalidTypeException
  {
    if (value == null)
      return (T)"";
    String delimiter = DEFAULT_DELIMITER_WITH_SPACE;
    Type fromTypeId;
    // typeOf gives the element type used to convert each item.
    if (from.isListType()) {
      fromTypeId = from.typeOf();
    }
    else {
      // Wrapping lets the array loop below handle a single value as is, e.g. 5 becomes "5".
      value = new Object[] {value};
      fromTypeId = from;
    }
    StringBuilder sb = new StringBuilder();

    // Any exception from the element type lookup counts as not nested, so no braces are added.
    boolean lt = false;
    try {
      lt = from.typeOf().isListType();
    }
    catch (Exception e) {
    }
    if (lt)
      sb.append(BEGIN_LIST_OF_LIST);
    // Reflective access handles both object and primitive arrays.
    int length = Array.getLength(value);
    for (int i = 0; i < length; i++) {
      if (i != 0)
        sb.append(delimiter);
      Object item = Array.get(value, i);
      String string = Data.toString(fromTypeId, item, session);
      // A null element text leaves an empty slot between delimiters, e.g. "a; ; c".
      if (string != null)
        sb.append(string);
    }
    if (lt)
      sb.append(END_LIST_OF_LIST);
    return (T)sb.toString();
  }
}
