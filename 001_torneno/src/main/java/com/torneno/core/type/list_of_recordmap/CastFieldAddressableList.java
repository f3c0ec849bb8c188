/*
 * Casts a list of field-addressable values by choosing a delegate from the target type. A target
 * list whose element type is a record proxy datatype goes to the nested CastToRecordMapList, and
 * any other target goes to the generic CastList. Each chosen delegate is passed to
 * registerDynamicCast with the same to/from pair before this call is handed to it. The nested cast
 * builds its key data once per list and reuses it for every element.
 */
package com.torneno.core.type.list_of_recordmap;

import com.torneno.core.data.FieldAddressable;
import com.torneno.core.data.RecordMapKeyData;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.PortableArray;
import com.torneno.core.expr.portable.PortableRecordTypeFacade;
import com.torneno.core.expr.portable.RecordProxyDatatypeUtils;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.core.type.Cast;
import com.torneno.core.type.list.CastList;
import com.torneno.core.type.recordmap.CastFieldAddressable;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

public class CastFieldAddressableList extends Cast {

  /**
   * The shared static delegates hold no per-call state here, so one instance of each serves all
   * calls.
   */
  public static final Cast CAST_TO_RECORD_MAP_LIST = new CastToRecordMapList();
  public static final Cast CAST_TO_NON_RECORD_MAP_LIST = new CastList();
  public static final CastFieldAddressable CAST_TO_RECORD_MAP = new CastFieldAddressable();

  @Override
  public <T> T cast(final Type<T> to, final Type from, final Object value, final Session session) throws InvalidTypeException {
    if (value == null) {
      return null;
    }
    // This compares the whole list types, not just their element types.
    if (to.equals(from)) {
      return (T) value;
    }

    // Both conditions must hold: a list type whose element type's QName is recognised as a record
    // proxy datatype.
    boolean isToRecordMapList = to.isListType() && RecordProxyDatatypeUtils.isRecordProxyDatatype(to.typeOf().getQName());
    if (isToRecordMapList) { //To is RecordMapList
      registerDynamicCast(to, from, CAST_TO_RECORD_MAP_LIST);
      return CAST_TO_RECORD_MAP_LIST.cast(to, from, value, session);
    } else { //To is not RecordProxyList (just a list)
      registerDynamicCast(to, from, CAST_TO_NON_RECORD_MAP_LIST);
      return CAST_TO_NON_RECORD_MAP_LIST.cast(to, from, value, session);
    }
  }

  /**
   * Expects value to be an Object[] of record maps, possibly wrapped in Variant, and casts each
   * one to the target element type.
   */
  protected static class CastToRecordMapList extends Cast {

    @Override
    public <T> T cast(final Type<T> to, final Type from, final Object value, final Session session) throws InvalidTypeException {
      if (value == null) {
        return null;
      }
      //Code assumes all elements in value are recordMaps
      final Object[] listValue = (Object[]) value;
      final int length = listValue.length;
      if (length == 0) {
        // An empty input still gets a correctly typed empty array from the target element type.
        return (T) to.typeOf().newArray(0);
      }
      final Type toScalarType = to.typeOf();
      final Type fromScalarType = from.typeOf();

      final Object result = toScalarType.newArray(length);
      PortableRecordTypeFacade portableRecordTypeFacade = EvaluationEnvironment.getRecordTypeFacade();
      // The record identifier is the local part of the target element type's QName, and it is used
      // to look up key data through the record type facade.
      String recordUuid = toScalarType.getQName().getLocalPart();
      // This key data is computed once here and passed into every element cast instead of being
      // rebuilt for each element.
      RecordMapKeyData[] recordMapKeyData = CastFieldAddressable.getRecordMapKeyData(toScalarType,
        fromScalarType,
        portableRecordTypeFacade,
        recordUuid);
      for (int i = 0; i < length; i++) {
        final Object currentValue = listValue[i];
        // A Variant is unwrapped to its held value first, and the result must be a
        // FieldAddressable or the cast throws.
        final FieldAddressable fieldAddressable = (FieldAddressable) ((currentValue instanceof Variant) ? ((Variant) currentValue).getValue() : currentValue);
        final Object element = CAST_TO_RECORD_MAP.cast(toScalarType, fromScalarType, fieldAddressable, session, recordMapKeyData);
        // When an element cast returns null, that slot is left at the array's default.
        if (element != null) {
          PortableArray.set(result, i, element);
        }
      }

      return (T) result;
    }
  }
}
