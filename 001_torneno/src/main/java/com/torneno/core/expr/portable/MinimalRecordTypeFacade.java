/*
 * Provides a record type facade that knows no record types. Every name and uuid lookup returns
 * null. Every field, relationship and map-key data lookup, admin or not, throws
 * ObjectNotFoundException with RECORD_TYPE_NOT_FOUND for the requested uuid.
 */
package com.torneno.core.expr.portable;

import com.torneno.core.data.RecordFieldData;
import com.torneno.core.data.RecordMapKeyData;
import com.torneno.core.data.RecordRelationshipData;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

public class MinimalRecordTypeFacade implements PortableRecordTypeFacade {

  @Override
  public String getRecordNameByUuid(String targetUuid) {
    // Name lookups return null instead of throwing, so callers must handle a null name.
    return null;
  }

  @Override
  public String getRecordNameByUuidAsAdmin(String uuid) {
    return null;
  }

  /**
   * There are no record types, so every data lookup finds none.
   */
  @Override
  public RecordFieldData[] getRecordFieldsData(String uuid) throws ObjectNotFoundException {
    throw notFound(uuid);
  }

  @Override
  public RecordFieldData[] getRecordFieldsDataAsAdmin(String uuid) throws ObjectNotFoundException {
    throw notFound(uuid);
  }

  @Override
  public RecordRelationshipData[] getRecordRelationshipsData(String uuid) throws ObjectNotFoundException {
    throw notFound(uuid);
  }

  @Override
  public RecordRelationshipData[] getRecordRelationshipsDataAsAdmin(String uuid) throws ObjectNotFoundException {
    throw notFound(uuid);
  }

  @Override
  public RecordMapKeyData[] getRecordMapKeyDataAsAdmin(String uuid) throws ObjectNotFoundException {
    throw notFound(uuid);
  }

  @Override
  public RecordMapKeyData[] getRecordMapKeyData(String uuid) throws ObjectNotFoundException {
    throw notFound(uuid);
  }

  @Override
  public String getRecordTypeUuidById(Long id) {
    // An id lookup likewise gives null for any id, including null.
    return null;
  }

  /**
   * Builds a fresh exception per call, with the uuid passed both as the first argument and as the
   * trailing argument after the error code.
   */
  private static ObjectNotFoundException notFound(String uuid) {
    return new ObjectNotFoundException(uuid, ErrorCode.RECORD_TYPE_NOT_FOUND, uuid);
  }
}
