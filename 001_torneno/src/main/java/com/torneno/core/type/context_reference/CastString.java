/*
 * Casts a string to a ContextReference by wrapping the text in an Id, then in an IdReferable bound
 * to a context. It follows the same context choice as the Id cast. Null input yields null.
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
 * Translates a string into a {@link ContextReference}
 * for the {@link Id} form of the id
 */
public class CastString extends Cast {

  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session) throws InvalidTypeException {
    if (value == null) {
      return null;
    }
    
    // A session that is an AppianScriptContext is reused; any other session gets a newly built
    // top-level context.
    AppianScriptContext context = session instanceof AppianScriptContext ? (AppianScriptContext) session : AppianScriptContextBuilder.init().buildTop();
    // The value must already be a String, since any other type makes the cast throw
    // ClassCastException.
    return (T) new ContextReference(new IdReferable(new Id((String) value), context), context);
  }

}
