/*
 * Resolves filter field names and values for user-record query criteria as a single shared
 * instance. The record id field name is mapped to the user id field name. No field type is
 * reported for any field, and a filter's value is returned cast to TypedValue.
 */
package com.torneno.core.expr.fn.query;

import com.torneno.ag.UserQueryValidator;
import com.torneno.common.query.Filter;
import com.torneno.common.query.FilterPropertyValidator;
import com.torneno.core.expr.portable.Type;
import com.torneno.record.domain.RecordType;
import com.torneno.suiteapi.type.TypedValue;

public class UserRecordFilterPropertyValidator implements FilterPropertyValidator {
    private static final UserRecordFilterPropertyValidator INSTANCE = new UserRecordFilterPropertyValidator();

    public static UserRecordFilterPropertyValidator getInstance() {
        return INSTANCE;
    }

    private UserRecordFilterPropertyValidator() {
    }

    /**
     * Maps the record id field to the user id field; other names pass through unchanged.
     */
    @Override
    public String validateFieldName(String field) {
        // For example, the record id property's name becomes the user id field's name. Any other
        // name, including null, is returned as given, because equals is false for null.
        return RecordType.RECORD_ID_PROP_DESC.getName().equals(field)
                ? UserQueryValidator.ID.getName()
                : field;
    }

    @Override
    public Type validateFieldDefinitionForFilter(String field) {
        // Returns null for every field name, so no field type is supplied.
        return null;
    }

    @Override
    public TypedValue getValue(Filter filterToValidate) {
        // A filter value that is not a TypedValue throws ClassCastException here.
        return (TypedValue)filterToValidate.getValue();
    }
}
