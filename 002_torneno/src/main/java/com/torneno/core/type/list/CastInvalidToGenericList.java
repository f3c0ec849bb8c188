/*
 * Delegates to CastList only when the base of the target list's element type is a union or
 * variant; for any other target it discards the value and returns an empty array of that element
 * type.
 */
package com.torneno.core.type.list;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

public class CastInvalidToGenericList extends CastList {

  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session)
    throws InvalidTypeException {
    Type toTypeOf = to.typeOf();
    Type toBase = toTypeOf.getBase();
    if(toBase.equals(Type.UNION) || toBase.equals(Type.VARIANT)) {
      return super.cast(to, from, value, session);
    } else {
      return (T) toTypeOf.newArray(0);
    }
  }
}
