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

public class CastString extends Cast {

  /**
   * Wraps the string as an id reference; uses the session as the script context when it is one,
   * otherwise a freshly built context.
   */
  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session)
      throws InvalidTypeException {
    // Only null short-circuits; any other value must be a String, or the cast throws
    // ClassCastException.
    if (value == null) {
      return null;
    }
    AppianScriptContext context = (session instanceof AppianScriptContext) ? (AppianScriptContext) session
        : AppianScriptContextBuilder.init().build();
    
    // The string is used as the id exactly as given, without trimming or an emptiness check.
    return (T) new ContextReference(new IdReferable(new Id((String)value), context),context);
  }

}
