/*
 * Returns an empty array of the target item type unless that item type's base is UNION or VARIANT.
 * Only then is the work passed to CastList's cast.
 */
package com.torneno.core.type.list;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

public class CastInvalidToGenericList extends CastList {
  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session) throws InvalidTypeException {
    Type toItemType = to.typeOf();
    Type toBaseType = toItemType.getBase();
    if (!toBaseType.equals(Type.UNION) && !toBaseType.equals(Type.VARIANT)) {
      // The source value is not read on this path, so every input, null included, gives a
      // zero-length array.
      return (T) toItemType.newArray(0);
    }
    return super.cast(to, from, value, session);
  }
}
