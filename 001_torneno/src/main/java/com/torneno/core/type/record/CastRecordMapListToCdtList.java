/*
 * Converts a list of RecordMap values into an array of the target list's element type, casting
 * each element with RecordMapCastUtil.castRecordMapToCdt and the session's record map data
 * supplier.
 */
package com.torneno.core.type.record;

import com.torneno.core.data.RecordMap;
import com.torneno.core.data.RecordMapDataSupplier;
import com.torneno.core.expr.portable.PortableArray;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;
import com.torneno.core.type.RecordMapCastUtil;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.util.List;

/**
 * It casts a list of RecordMap to a list of CDTs.
 */
public class CastRecordMapListToCdtList extends Cast {

  @Override
  public <T> T cast(Type<T> to, Type from, Object listValue, Session session) throws InvalidTypeException {
    if (listValue == null) {
      return null;
    }

    List<RecordMap> recordMapList = RecordMapCastUtil.toRecordMapList(from, listValue);
    // An empty list returns a zero-length array of the element type rather than null, and never
    // fetches the supplier.
    if (recordMapList.size() == 0) {
      return (T) to.typeOf().newArray(0);
    }
    return castAllRecordMaps(to, recordMapList, session);
  }

  @SuppressWarnings("unchecked")
  private <T> T castAllRecordMaps(Type<T> to, List<RecordMap> recordMaps, Session session) {
    // The supplier is fetched once and reused for every element.
    RecordMapDataSupplier recordMapDataSupplier = RecordMapDataSupplier.getSupplierFromSession(session);
    Type ttypeof = to.typeOf();
    int length = recordMaps.size();
    Object result = ttypeof.newArray(length);
    for (int i = 0; i < length; i++) {
      RecordMap recordMap = recordMaps.get(i);
      Object element = RecordMapCastUtil.castRecordMapToCdt(ttypeof, recordMap, recordMapDataSupplier, session);
      // A null result leaves slot i as newArray created it, so positions still match the input: if
      // the third of three record maps casts to null, indexes 0 and 1 are set and index 2 keeps
      // its initial content.
      if (element != null) {
        PortableArray.set(result, i, element);
      }
    }
    return (T) result;
  }
}
