/*
 * Casts a RecordAction to its reference key, giving an empty string for null input. A value of
 * another type fails with ClassCastException.
 */
package com.torneno.core.type.string;

import com.torneno.core.data.RecordAction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

public class CastRecordAction extends Cast {

  public <T> T cast(Type<T> to, @SuppressWarnings("rawtypes") Type from, Object value, Session session)
      throws InvalidTypeException {
    return (value == null) ? (T) "" : (T) ((RecordAction) value).getReferenceKey();
  }

}
