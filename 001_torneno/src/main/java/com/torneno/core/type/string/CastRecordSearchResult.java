/*
 * Casts a RecordSearchResult to its name, returning an empty string for a null value. Any other
 * value type fails with ClassCastException.
 */
package com.torneno.core.type.string;

import com.torneno.core.data.RecordSearchResult;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

public class CastRecordSearchResult extends Cast {

  public <T> T cast(Type<T> to, @SuppressWarnings("rawtypes") Type from, Object value, Session session)
      throws InvalidTypeException {
    return (value == null) ? (T) "" : (T) ((RecordSearchResult) value).getName();
  }

}
