/*
 * Turns an array of values into a Variant array of the same length: each non-null element is
 * converted to its string form and typed as an email address when it contains "@", otherwise as a
 * user name. Null elements leave null slots, and a null input returns null.
 */
package com.torneno.core.type.list_of_email_recipient;

import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.type.Cast;
import com.torneno.core.expr.portable.common.Session;

import java.lang.reflect.Array;

public class CastListOfString extends Cast {

  public <T> T cast(Type<T> to, Type from, Object value, Session session) {
    if (value == null) {
      return null;
    } else {
      final int length = Array.getLength(value);
      final Variant[] target = new Variant[length];
      for (int i = 0; i < length; i++) {
        Object item = Array.get(value, i);
        if (item != null) {
          // String.valueOf gives non-string elements their toString form before classification.
          String string = String.valueOf(item);
          target[i] = new Variant(typeOf(string).valueOf(string));
        }
      }
      return (T) target;
    }
  }

  /*
   * Strings containing "@" are treated as email addresses, all others as user names.
   */
  public static Type typeOf(String string) {
    // A null string would throw NullPointerException here; cast only calls this with non-null
    // strings.
    if (string.contains("@")) {
      return Type.EMAIL_ADDRESS;
    }
    return Type.USERNAME;
  }
}
