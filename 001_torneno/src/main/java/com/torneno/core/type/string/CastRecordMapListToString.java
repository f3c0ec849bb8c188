/*
 * Formats a list of record maps as their individual strings joined by "; ". The list may arrive as
 * variants wrapping record maps or as a plain record-map array. Null entries are dropped in both
 * cases, and each map is converted with the supplier from getSupplier.
 */
package com.torneno.core.type.string;

import com.torneno.core.data.RecordMap;
import com.torneno.core.data.RecordMapDataSupplier;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;
import com.torneno.core.type.RecordMapCastUtil;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class CastRecordMapListToString extends Cast {

  @Override
  @SuppressWarnings("unchecked")
  public <T> T cast(Type<T> to, @SuppressWarnings("rawtypes") Type from, Object value, Session session)
      throws InvalidTypeException {
    if (value == null) {
      return (T) "";
    }
    List<RecordMap> recordMapList;
    // Only the list-of-variant type is unwrapped. Every other source type is cast to a RecordMap
    // array, and a variant holding a non-RecordMap value fails the cast.
    if (Type.LIST_OF_VARIANT.getTypeId().equals(from.getTypeId())) {
      Variant[] variants = (Variant[]) value;
      recordMapList = Arrays.stream(variants).filter(variant -> (variant != null && variant.getValue() != null))
          .map(variant -> (RecordMap) variant.getValue()).collect(Collectors.toList());
    } else {
      RecordMap[] recordMapArray = (RecordMap[]) value;
      recordMapList = Arrays.stream(recordMapArray).filter(recordMap -> recordMap != null).collect(Collectors.toList());
    }

    // A list left empty after nulls are filtered out returns empty text before any supplier
    // lookup.
    if (recordMapList.size() == 0) {
      return (T) "";
    }

    RecordMapDataSupplier recordMapDataSupplier = getSupplier(session);

    String results = recordMapList.stream()
        .map(recordMap -> RecordMapCastUtil.castRecordMapToString(recordMap, recordMapDataSupplier, session))
        .collect(Collectors.joining("; "));
    return (T) results;
  }

  /**
   * Being protected, this method can be overridden by subclasses; by default it reads the supplier
   * from the session.
   */
  protected RecordMapDataSupplier getSupplier(Session session) {
    return RecordMapDataSupplier.getSupplierFromSession(session);
  }
}
