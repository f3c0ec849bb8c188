/*
 * Converts a single RecordMap to text by delegating to RecordMapCastUtil, with a data supplier
 * taken from the session. Null input gives an empty string.
 */
package com.torneno.core.type.string;

import com.torneno.core.data.RecordMap;
import com.torneno.core.data.RecordMapDataSupplier;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;
import com.torneno.core.type.RecordMapCastUtil;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

public class CastRecordMap extends Cast {

  @Override
  @SuppressWarnings("unchecked")
  public <T> T cast(Type<T> to, @SuppressWarnings("rawtypes") Type from, Object value, Session session)
      throws InvalidTypeException {
    if (value == null) {
      return (T) "";
    }
    RecordMap recordMap = (RecordMap) value;
    // The supplier is looked up on each call, so formatting uses whatever the current session
    // provides.
    RecordMapDataSupplier recordMapDataSupplier = RecordMapDataSupplier.getSupplierFromSession(session);
    return (T) RecordMapCastUtil.castRecordMapToString(recordMap, recordMapDataSupplier, session);
  }

}
