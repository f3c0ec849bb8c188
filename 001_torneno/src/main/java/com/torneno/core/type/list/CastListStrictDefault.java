package com.torneno.core.type.list;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;
import com.torneno.core.type.TypeCastException;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

/**
 * The strict cast default is to take any empty lists and convert them to an empty list of the correct type.
 * Anything else besides a null or an empty list should throw a TypeCastException.
 *
 */
public class CastListStrictDefault extends Cast {

  /**
   * Only null and empty lists pass. A null value of a type that is neither null nor list reaches
   * the throw below.
   */
  @Override
  public <T> T cast(
          Type<T> to, Type from, Object value, Session session) throws InvalidTypeException {
    if (value == null && (Type.NULL.equals(from) || from.isListType())) {
      return null;
    }
    // handle empty lists, arraylists and all other lists (type families)
    if (from.isListType() && 0 == from.getStorage().getLength(value)) {
      Type toTypeOf = to.typeOf();
      Object[] target = toTypeOf.newArray(0); // create an empty list
      return (T)target;
    }
    throw new TypeCastException(to, from, "CastInvalid");
  }

}
