/*
 * Turns a RecordMap into a dictionary or map of the target type by passing it to
 * RecordMapCastUtil, together with the record map data supplier taken from the session.
 */
package com.torneno.core.type.map;

import com.torneno.core.data.RecordMap;
import com.torneno.core.data.RecordMapDataSupplier;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;
import com.torneno.core.type.RecordMapCastUtil;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

/*
 * This is used to produce a dictionary or map from a record map.
 */
public class CastRecordMap extends Cast {

  @SuppressWarnings("unchecked")
  @Override
  public <T> T cast(Type<T> to, Type from, final Object value, final Session session) throws InvalidTypeException {
    if (value == null) {
      return null;
    }
    RecordMap recordMap = (RecordMap) value;
    // The supplier is fetched from the session on every call rather than kept in a field, so this
    // cast object holds no state.
    RecordMapDataSupplier recordMapDataSupplier = RecordMapDataSupplier.getSupplierFromSession(session);
    return RecordMapCastUtil.castRecordMapToDictionaryOrMap(to, recordMap, recordMapDataSupplier);
  }
}
