package com.torneno.core.expr.portable.reference;

import com.torneno.core.data.RecordTypeData;

public interface PortableRecordTypeReferenceDataSupplier extends PortableRecordObjectDataSupplier {

    /**
     * Fetches the data for the provided record type.
     *
     * @param recordTypeUuid the recordtype uuid
     * @return a RecordTypeData object for the provided record type uuid.
     */
    public RecordTypeData getRecordTypeData(String recordTypeUuid);

    /**
     * Only the bare record type. Action, filter, field and relationship references share its
     * domain but go to their own suppliers.
     */
    @Override
    default boolean supports(LiteralObjectReferenceType referenceType) {
        return referenceType == LiteralObjectReferenceType.RECORD_TYPE_REFERENCE;
    }
}
