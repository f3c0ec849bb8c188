/*
 * Wraps each element of an array in a Variant that holds either an email address or a username,
 * chosen for each string by typeOf; a null input returns null.
 */
package com.torneno.core.type.list_of_email_recipient;

import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.PortableArray;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;

/**
 * Convert Object[] to Object[]
 */
public class CastListOfString
    extends Cast
{
  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session)
  {
    if (value == null)
    {
      return null;
    }
    int length = PortableArray.getLength(value);
    Variant[] target = new Variant[length];
    for (int i = 0; i < length; i++)
    {
      Object item = PortableArray.get(value, i);
      // A null element leaves a null slot rather than an empty Variant.
      if (item != null)
      {
        // String.valueOf turns an element that is not a String into its text before the type is
        // chosen.
        String string = String.valueOf(item);
        target[i] = new Variant(typeOf(string).valueOf(string));
      }
    }
    return (T) target;
  }
  
  
  /**
   * Picks the type by whether the string contains "@": "ops@host" gives EMAIL_ADDRESS and "ops"
   * gives USERNAME; a null argument throws NullPointerException.
   */
  public static Type typeOf(String string)
  {
    return string.contains("@") ? Type.EMAIL_ADDRESS : Type.USERNAME ;
  } 
  
}
