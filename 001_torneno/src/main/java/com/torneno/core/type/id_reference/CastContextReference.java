package com.torneno.core.type.id_reference;

import com.torneno.core.data.ContextReference;
import com.torneno.core.data.Referable;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

// Cast from a ContextReference to its referred object's id
// May return null when there is no referred object
public class CastContextReference extends Cast {
  /**
   * Returns the id of the object a ContextReference points to, or null when there is none.
   */
  @Override
  public <T> T cast(Type<T> to, Type from, Object o, Session session) throws InvalidTypeException {
    if (o == null) {
      return null;
    }

    // Input that is not a ContextReference fails with ClassCastException.
    ContextReference contextReference = (ContextReference) o;
    Referable referable = contextReference.getReferable();

    // A reference without a referred object gives null rather than an error.
    if (referable == null) {
      return null;
    }

    return (T) referable.getId();
  }
}
