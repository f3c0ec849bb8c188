/*
 * Converts a list of RecordMaps into an array of the target's item type. RecordMapCastUtil first
 * turns the input into a List. Each element is then cast using a RecordMapDataSupplier taken from
 * the session and stored at its index. Empty lists return an empty array without touching the
 * supplier.
 */
package com.torneno.core.type.dictionary;

import com.torneno.core.data.RecordMap;
import com.torneno.core.data.RecordMapDataSupplier;
import com.torneno.core.expr.portable.PortableArray;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;
import com.torneno.core.type.RecordMapCastUtil;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.util.List;

public class CastRecordMapListToDictionaryOrMapList extends Cast {

  @Override
  public <T> T cast(Type<T> to, Type from, Object listValue, Session session) throws InvalidTypeException {
    if (listValue == null) {
      return null;
    }

    List<RecordMap> recordMapList = RecordMapCastUtil.toRecordMapList(from, listValue);

    //we do this check before looping to
    //avoid fetching the supplier for an empty list
    if (recordMapList.size() == 0) {
      // The empty array is still created from to.typeOf(), so its element type matches the
      // non-empty path.
      return (T) to.typeOf().newArray(0);
    }

    return castAllRecordMaps(to, recordMapList, session);
  }

  private <T> T castAllRecordMaps(Type<T> to, List<RecordMap> recordMapList, Session session) {
    // One supplier is fetched per call and shared by every element cast.
    RecordMapDataSupplier recordMapDataSupplier = RecordMapDataSupplier.getSupplierFromSession(session);

    Type toType = to.typeOf();
    int length = recordMapList.size();
    Object result = toType.newArray(length);
    for (int i = 0; i < length; i++) {
      RecordMap recordMap = recordMapList.get(i);
      Object element = RecordMapCastUtil.castRecordMapToDictionaryOrMap(toType, recordMap, recordMapDataSupplier);
      // A null cast result leaves that slot as newArray created it, so the output length always
      // equals the input list size.
      if (element != null) {
        PortableArray.set(result, i, element);
      }
    }

    return (T) result;
  }

}
