package com.torneno.core.expr.server.fn.query;

import com.torneno.ag.UserQueryValidator;
import com.torneno.common.query.Filter;
import com.torneno.common.query.FilterPropertyValidator;
import com.torneno.core.expr.portable.Type;
import com.torneno.record.domain.RecordType;
import com.torneno.suiteapi.type.TypedValue;

/**
 * Singleton that maps user record field names onto user query field names.
 */
public class UserRecordFilterPropertyValidator implements FilterPropertyValidator {

	private static final UserRecordFilterPropertyValidator INSTANCE = new UserRecordFilterPropertyValidator();

	public static UserRecordFilterPropertyValidator getInstance() {
		return INSTANCE;
	}

	private UserRecordFilterPropertyValidator() {
	}

	/**
	 * Maps the record id field to the user query ID field; any other field is returned unchanged.
	 * @param field record field code.
	 * @return A valid field code.
	 */
	@Override
	public String validateFieldName(String field) {
		// Case-sensitive exact match on the record id name. Any other name, including null, is
		// returned unchanged.
		return RecordType.RECORD_ID_PROP_DESC.getName().equals(field)
				? UserQueryValidator.ID.getName()
				: field;
	}

	/**
	 * Returns null so the field type is ignored.
	 * @param field record field code.
	 * @return null
	 */
	@Override
	public Type validateFieldDefinitionForFilter(String field) {
		return null;
	}

	/**
	 * Retrieve the filter value
	 *
	 * @param filterToValidate the filter to validate
	 * @return the filter value
	 */
	@Override
	public TypedValue getValue(Filter filterToValidate) {
		// Throws ClassCastException if the filter value is not a TypedValue.
		return (TypedValue)filterToValidate.getValue();
	}
}
