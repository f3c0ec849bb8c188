/*
 * Resolves a string holding a type's qualified name to its Type. A null or empty name gives
 * Type.NULL, and so does any exception thrown by the lookup.
 */
package com.torneno.core.type.type;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.type.Cast;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

public class CastString extends Cast
{
  @SuppressWarnings("unchecked")
  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session) throws InvalidTypeException
  {
    if (value == null)
    {
      return (T) Type.NULL;
    }

    // A value that is not a String fails with ClassCastException here, outside the try below.
    String qualifiedName = (String) value;

    if (qualifiedName == null || qualifiedName.length() == 0)
    {
      return (T) Type.NULL;
    }

    //Handle possible exceptions thrown here when the name can't be resolved
    try
    {
      return (T) Type.getType(qualifiedName);
    }
    catch (Exception e)
    {
      return (T) Type.NULL;
    }
  }
}
