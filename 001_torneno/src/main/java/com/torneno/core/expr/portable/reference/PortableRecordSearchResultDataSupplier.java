package com.torneno.core.expr.portable.reference;

import com.torneno.core.data.RecordSearchResultData;
import com.torneno.core.expr.AppianScriptContext;

import java.util.List;

public interface PortableRecordSearchResultDataSupplier extends PortableRecordObjectDataSupplier {

    /**
     * Fetches the constituent data for a search result field on an Appian Record in context of IX.
     *
     * @param recordTypeUuid the uuid of the recordtype
     * @param searchResultsUuid the uuid of the search result field on the recordtype
     * @param option the SearchResultOption to search for
     * @param parts the field path segment parts
     * @param context the AppianScriptContext of the application that is currently being exported
     * @return a RecordSearchResultData object containing constituent data for the provided recordType and search result field.
     */
    public RecordSearchResultData getRecordSearchResultData(String recordTypeUuid, String searchResultsUuid, String option, List<String> parts, AppianScriptContext context);

    /**
     * Takes both search results types, with and without an option suffix, through the single
     * getRecordSearchResultData method.
     */
    @Override
    default boolean supports(LiteralObjectReferenceType referenceType) {
        return referenceType == LiteralObjectReferenceType.RECORD_SEARCH_RESULTS_OPTION || referenceType == LiteralObjectReferenceType.RECORD_SEARCH_RESULTS_REFERENCE ;
    }
}
