/*
 * Writes a record map as a call to a record type constructor, with keys rendered as record field
 * or relationship references. The record type uuid is the local part of the type's qualified name.
 * getContext uses it to fetch the key data, and the constructor text pairs it with the record name
 * looked up as admin. Lookup failures become runtime errors with dedicated codes so that
 * subclasses can catch and recover from the not-found case.
 */
package com.torneno.core.expr.portable.expconverters;

import com.torneno.core.data.RecordField;
import com.torneno.core.data.RecordFieldData;
import com.torneno.core.data.RecordMapKeyData;
import com.torneno.core.data.RecordRelationshipReference;
import com.torneno.core.expr.portable.PortableLiteralStorageTypeFactory;
import com.torneno.core.expr.portable.PortableRecordTypeFacade;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.function.Function;

public class RecordMapConverter extends AbstractAppianMapConverter<RecordMapKeyData[]> {
  /**
   * Quoted constructor text. For example, uuid "abc" and name "Customer" give
   * 'recordType!{abc}Customer'.
   */
  private static final String RECORD_TYPE_FORMAT_STRING = "'recordType!{%s}%s'";

  @Override
  protected RecordMapKeyData[] getContext(Type type, PortableRecordTypeFacade recordTypeFacade) {
    String recordTypeUuid = type.getQName().getLocalPart();
    try {
      return recordTypeFacade.getRecordMapKeyData(recordTypeUuid);
    } catch (ObjectNotFoundException | InsufficientPrivilegesException e) {
      // Missing types and missing privileges both become the same RECORD_MAP_TYPE_RECORD_NOT_FOUND
      // error carrying the uuid. NotVisibleRecordMapConverter relies on that code.
      throw new AppianRuntimeException(ErrorCode.RECORD_MAP_TYPE_RECORD_NOT_FOUND, recordTypeUuid);
    }
  }

  @Override
  protected String emptyOf(int simplifyMask, Type type, PortableRecordTypeFacade recordTypeFacade) {
    // With the example above, an empty map becomes 'recordType!{abc}Customer'().
    return getFormattedTypeConstructor(type, recordTypeFacade) + "()";
  }

  @Override
  protected AbstractAppianMapConverter.EnclosingExpression enclosingExpression(Type type, PortableRecordTypeFacade recordTypeFacade) {
    return new AbstractAppianMapConverter.EnclosingExpression(getFormattedTypeConstructor(type, recordTypeFacade) + "(", ")");
  }

  @Override
  protected String transformKey(String key, Type type, RecordMapKeyData[] recordFields, Function<Value, String> converterFn,
      PortableLiteralStorageTypeFactory literalStorageTypeFactory) {
    // The scan is linear and stops at the first entry whose storage key equals the map key.
    // recordFields must be non-null or the loop throws NullPointerException.
    String recordUuid = type.getQName().getLocalPart();
    for (RecordMapKeyData recordMapKeyData : recordFields) {
      if (recordMapKeyData.getStorageKey().equals(key)) {
        // Field data becomes a record field reference. Any other key data is treated as a
        // relationship. In both cases the reference is rendered through converterFn, so the record
        // object reference converter decides the final text.
        if (recordMapKeyData instanceof RecordFieldData) {
          RecordField recordField = literalStorageTypeFactory.createRecordField(recordMapKeyData.getStorageKey(), recordUuid, null);
          Value<RecordField> recordFieldValue = Type.RECORD_FIELD.valueOf(recordField);
          return converterFn.apply(recordFieldValue);
        }
        RecordRelationshipReference recordRelationship = literalStorageTypeFactory.createRecordRelationship(recordMapKeyData.getStorageKey(), 
            recordUuid, null);
        Value<RecordRelationshipReference> recordRelationshipValue = Type.RECORD_RELATIONSHIP.valueOf(recordRelationship);
        return converterFn.apply(recordRelationshipValue);
      }
    }
    // A key with no matching storage key is an error, not skipped.
    throw new AppianRuntimeException(ErrorCode.RECORD_MAP_TYPE_FIELD_NOT_FOUND, key);
  }

  private String getFormattedTypeConstructor(Type type, PortableRecordTypeFacade recordTypeFacade) {
    // The name is fetched as admin, so the constructor text can be built even where the caller's
    // own lookup would be restricted.
    String recordName = recordTypeFacade.getRecordNameByUuidAsAdmin(type.getQName().getLocalPart());
    return String.format(RECORD_TYPE_FORMAT_STRING, type.getQName().getLocalPart(), recordName);
  }
}
