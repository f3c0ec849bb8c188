/*
 * Renders a variant by passing the session to Variant.toString(session); null gives the empty
 * string.
 */
package com.torneno.core.type.string;

import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;

public class CastVariant extends Cast {

  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session) {
    if (value == null) {
      return (T) ""; // null => ""
    }
    return (T) ((Variant) value).toString(session);
  }
}
