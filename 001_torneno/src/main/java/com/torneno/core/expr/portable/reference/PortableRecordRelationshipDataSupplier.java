package com.torneno.core.expr.portable.reference;

import com.torneno.core.data.RecordRelationshipData;
import com.torneno.core.expr.AppianScriptContext;

import java.util.List;

public interface PortableRecordRelationshipDataSupplier extends PortableRecordObjectDataSupplier {

    /**
     * Fetches the constituent data for a relationship on an Appian Record in context of IX.
     *
     * @param recordTypeUuid the uuid of the recordtype
     * @param relationshipUuid the uuid of the relationship on the recordtype
     * @param parts the rest of the parts of the lor (such as nested props)
     * @param context the AppianScriptContext of the application that is currently being exported
     * @return a RecordRelationshipData object containing constituent data for the provided recordType and relationship.
     */
    public RecordRelationshipData getRecordRelationshipData(String recordTypeUuid, String relationshipUuid, List<String> parts, AppianScriptContext context);

    /**
     * Claims only RECORD_RELATIONSHIP_REFERENCE. Fields reached through a relationship are
     * RELATED_RECORD_FIELD_REFERENCE or NESTED_RECORD_FIELD_REFERENCE and belong to the field
     * supplier.
     */
    @Override
    default boolean supports(LiteralObjectReferenceType referenceType) {
        return referenceType.equals(LiteralObjectReferenceType.RECORD_RELATIONSHIP_REFERENCE);
    }
}
