/*
 * Casts a RecordField to its field name, or to an empty string when the value is null. Other value
 * types fail the cast.
 */
package com.torneno.core.type.string;

import com.torneno.core.data.RecordField;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

public class CastRecordField extends Cast {

  public <T> T cast(Type<T> to, @SuppressWarnings("rawtypes") Type from, Object value, Session session)
      throws InvalidTypeException {
    return (value == null) ? (T) "" : (T) ((RecordField) value).getFieldName();
  }

}
