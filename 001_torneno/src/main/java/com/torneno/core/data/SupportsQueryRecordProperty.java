package com.torneno.core.data;

/**
 * A field or relationship of a record type that a query can read: its key data, its query info,
 * and whether the current user can use it.
 */
public interface SupportsQueryRecordProperty extends RecordMapKeyData, SupportsQueryInfo {

  /**
   * @return the uuid of the record type the relationship path starts from
   */
  String getBaseRecordTypeUuid();

  boolean isValid();

  boolean hasInsufficientPrivileges();

  /**
   * @return the text shown in place of the property when it is not valid
   */
  String getErrorDisplayText();
}
