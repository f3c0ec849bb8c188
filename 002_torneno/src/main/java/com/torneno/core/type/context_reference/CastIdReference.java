/*
 * Turns an id into a context reference that is bound to a script context, and leaves null input as
 * null.
 */
package com.torneno.core.type.context_reference;

import com.torneno.core.data.ContextReference;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.AppianScriptContextBuilder;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.IdReferable;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.type.Cast;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

public class CastIdReference extends Cast {

  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session)
      throws InvalidTypeException {
    if (value == null) {
      return null;
    }

    Id id = (Id) value;
    // A session that is itself a script context is reused, so the reference is tied to the
    // caller's context. Any other kind of session gets a newly built context instead.
    AppianScriptContext context = (session instanceof AppianScriptContext) ? (AppianScriptContext) session
        : AppianScriptContextBuilder.init().build();
    // The same context object is given to both the id referable and the reference.
    return (T) new ContextReference(new IdReferable(id, context), context);
  }

}
