/*
 * Converts a context reference into the id of the object it refers to, returning null when either
 * the value or its referable is absent.
 */
package com.torneno.core.type.id_reference;

import com.torneno.core.data.ContextReference;
import com.torneno.core.data.Referable;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.type.Cast;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

public class CastContextReference extends Cast {

  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session)
    throws InvalidTypeException {

    if (value == null) {
      return null;
    }

    // A non-null input must be a ContextReference; any other class fails here with a
    // ClassCastException.
    ContextReference contextReference = (ContextReference)value;
    Referable referable = contextReference.getReferable();
    if (referable == null) {
      return null;
    }

    return (T)referable.getId();

  }
}
