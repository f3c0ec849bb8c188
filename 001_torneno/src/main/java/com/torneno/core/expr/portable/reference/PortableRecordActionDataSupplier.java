package com.torneno.core.expr.portable.reference;

import com.torneno.core.data.RecordActionData;

public interface PortableRecordActionDataSupplier extends PortableRecordObjectDataSupplier {

  /**
   * Fetches the constituent data for the provided recordType and action.
   *
   * @param recordTypeUuid the uuid of the recordtype
   * @param actionUuid the uuid of the action on that recordtype
   * @return a RecordActionData object containing constituent data for the provided recordType and action.
   */
  public RecordActionData getRecordActionData(String recordTypeUuid, String actionUuid);

  /**
   * Claims only RECORD_ACTION_REFERENCE. Enum equals is an identity check, and a null argument
   * throws NullPointerException.
   */
  @Override
  default boolean supports(LiteralObjectReferenceType referenceType) {
    return referenceType.equals(LiteralObjectReferenceType.RECORD_ACTION_REFERENCE);
  }
}
