/*
 * Returns an empty array of the target item type unless the source list's item base type is UNION
 * or VARIANT. Only in that case does CastList's conversion run.
 */
package com.torneno.core.type.list;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

public class CastInvalidFromGenericList extends CastList {
  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session) throws InvalidTypeException {
    Type fromItemType = from.typeOf().getBase();

    if (!fromItemType.equals(Type.UNION) && !fromItemType.equals(Type.VARIANT)) {
      return (T) to.typeOf().newArray(0);
    }
    return super.cast(to, from, value, session);
  }
}
