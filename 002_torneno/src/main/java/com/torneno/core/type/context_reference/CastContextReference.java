/*
 * Casts a context reference to the requested type by reading the value it points at. That value is
 * then cast using its own stored type instead of the reference's type, so the given from argument
 * plays no part in the conversion.
 */
package com.torneno.core.type.context_reference;

import com.torneno.core.Data;
import com.torneno.core.data.ContextReference;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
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

    // A null reference never gets here, because null input returns null above.
    ContextReference contextReference = (ContextReference) value;
    Value dereferencedValue = contextReference.getValue();
    return Data.cast(to, dereferencedValue.getType(),
        dereferencedValue.getValue(), session);
  }

}
