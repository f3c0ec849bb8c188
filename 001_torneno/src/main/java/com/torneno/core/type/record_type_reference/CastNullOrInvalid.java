/*
 * Fallback cast into a record type reference list: a source that its own type calls null becomes
 * an empty reference array, and every other value is handed to a newly built generic invalid cast.
 */
package com.torneno.core.type.record_type_reference;

import com.torneno.core.data.RecordTypeReference;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;
import com.torneno.core.type.common.CastInvalid;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

public class CastNullOrInvalid extends Cast {

  @Override
  public <T> T cast(Type<T> castTo, Type castFrom, Object from, Session session) throws InvalidTypeException {
    if (castFrom.isNull(from)) { 
      RecordTypeReference[] toReturn = new RecordTypeReference[0];
      return (T)toReturn;
    }

    Cast toCast = new CastInvalid();
    return toCast.cast(castTo, castFrom, from, session);
  }
}
