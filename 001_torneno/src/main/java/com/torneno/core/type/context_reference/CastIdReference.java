/*
 * Turns an Id into a ContextReference by wrapping it in an IdReferable that is bound to an
 * evaluation context. Null input yields null.
 */
package com.torneno.core.type.context_reference;

import com.torneno.core.data.ContextReference;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.AppianScriptContextBuilder;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.IdReferable;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

/**
 * Translates an {@link Id} into a {@link ContextReference}
 * for the {@link IdReferable} form of the id
 */
public class CastIdReference extends Cast {

  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session) throws InvalidTypeException {
    if (value == null) {
      return null;
    }
    
    Id id = (Id) value;
    // When the session is itself an AppianScriptContext it is reused. Otherwise a fresh top-level
    // context is built from the builder, and nothing from the session is passed to it.
    AppianScriptContext context = session instanceof AppianScriptContext ? (AppianScriptContext) session : AppianScriptContextBuilder.init().buildTop();
    // The one context chosen above is given to both the IdReferable and the ContextReference.
    return (T) new ContextReference(new IdReferable(id, context), context);
  }

}
