/*
 * Delegates to CastList only when the base of the source list's element type is a union or
 * variant; any other source yields an empty array of the target element type.
 */
package com.torneno.core.type.list;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

public class CastInvalidFromGenericList extends CastList {

  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session)
    throws InvalidTypeException {
    Type fromBase = from.typeOf().getBase();
    if(fromBase.equals(Type.UNION) || fromBase.equals(Type.VARIANT)) {
      return super.cast(to, from, value, session);
    } else {
      return (T) to.typeOf().newArray(0);
    }
  }
}
