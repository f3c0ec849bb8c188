/*
 * Wraps any value in a Variant that holds the value's external form for the given session.
 */
package com.torneno.core.type.variant;

import com.torneno.core.data.ContextReference;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.type.Cast;
import com.torneno.core.expr.portable.common.Session;

public class CastAny extends Cast
{
  @SuppressWarnings("unchecked")
  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session)
  {
    // A context reference is dereferenced first, so the Variant holds the referenced value and its
    // type rather than the reference.
    if (Type.CONTEXT_REFERENCE.equals(from))
    {
      Value deref = ((ContextReference) value).getValue();

      from = deref.getType();
      value = deref.getValue();
    }

    // The raw value is boxed with its source type before external(session) converts it.
    com.torneno.core.expr.portable.Value internal = from.valueOf(value);
    Value external = internal.external(session);
    return (T) new Variant(external);
  }
}
