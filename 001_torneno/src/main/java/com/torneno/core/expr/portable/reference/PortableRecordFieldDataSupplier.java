package com.torneno.core.expr.portable.reference;

import com.torneno.core.data.RecordFieldData;
import com.torneno.core.expr.AppianScriptContext;

import java.util.List;

public interface PortableRecordFieldDataSupplier extends PortableRecordObjectDataSupplier {

    /**
     * Fetches the constituent data for a field on an Appian Record in context of IX.
     *
     * @param recordTypeUuid the uuid of the recordtype
     * @param fieldUuid the uuid of the field on the recordtype
     * @param parts the field path segment parts
     * @param context the AppianScriptContext of the application that is currently being exported
     * @return a RecordFieldData object containing constituent data for the provided recordType and field.
     */
    public RecordFieldData getRecordFieldData(String recordTypeUuid, String fieldUuid, List<String> parts, AppianScriptContext context);

    /**
     * Covers base, related and nested field references plus field metadata and properties. Search
     * results types go to PortableRecordSearchResultDataSupplier instead.
     */
    @Override
    default boolean supports(LiteralObjectReferenceType referenceType) {
        return referenceType.isFieldReference() || referenceType.isFieldMetadataReference() || referenceType.isFieldPropertiesReference();
    }
}
