package com.torneno.core.expr.portable.reference;

import com.torneno.core.data.UserFilterData;

public interface PortableRecordUserFilterDataSupplier extends PortableRecordObjectDataSupplier {

    /**
     * Fetches the constituent data for a user filter on an Appian Record in context of IX.
     *
     * @param recordTypeUuid the uuid of the recordtype
     * @param userFilterUuid the uuid of the userFilter on the recordtype
     * @return a UserFilterData object containing constituent data for the provided recordType and user filter.
     */
    public UserFilterData getRecordUserFilterData(String recordTypeUuid, String userFilterUuid);

    /**
     * Claims only USER_FILTER_REFERENCE, which fromId matches by a three-segment key containing
     * "filters".
     */
    @Override
    default boolean supports(LiteralObjectReferenceType referenceType) {
        return referenceType.equals(LiteralObjectReferenceType.USER_FILTER_REFERENCE);
    }
}
