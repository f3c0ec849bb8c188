/*
 * Casts a context reference by dereferencing it and delegating to Data.cast. The wrapped value's
 * own type and stored value become the source of the cast, so the reference object itself never
 * reaches the target. Null input yields null.
 */
package com.torneno.core.type.context_reference;

import com.torneno.core.Data;
import com.torneno.core.data.ContextReference;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

/**
 * Cast the reference object, and return it to the form of given type
 */
public class CastContextReference extends Cast {

  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session) throws InvalidTypeException {
    if (value == null) {
      return null;
    }
    
    ContextReference contextReference = (ContextReference) value;
    // The source type passed on comes from the dereferenced value, not from the `from` argument.
    Value dereferencedValue = contextReference.getValue();
    return Data.cast(to, dereferencedValue.getType(), dereferencedValue.getValue(), session);
  }

}
