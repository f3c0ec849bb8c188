/*
 * Turns a dictionary into a record type reference by first casting it to the record type looked up
 * by its qualified name, then casting that record value to the reference type.
 */
package com.torneno.core.type.record_type_reference;

import com.torneno.core.data.Record;
import com.torneno.core.data.RecordTypeReference;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.RecordTypeConstants;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;
import com.torneno.core.type.TypeCastException;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

/**
 * Cast a dictionary to a record reference type.
 * 
 */
@Deprecated
public class CastDictionaryToRecordTypeReference extends Cast {

	@Override
	public <T> T cast(Type<T> castTo, Type castFrom, Object from, Session session) throws InvalidTypeException {

		Type<Record> recordTypeType = Type.getType(RecordTypeConstants.QNAME);
		Value<Record> recordValueType = recordTypeType.cast(castFrom.valueOf(from), session);
		Value<RecordTypeReference> castValue;
		try {
			castValue = Type.RECORD_TYPE_REFERENCE.cast(recordValueType, session);
		} catch (TypeCastException e) {
			// Rewraps the failure so the error names the caller's source and target types rather
			// than the intermediate record type.
			throw new TypeCastException(castFrom, castTo, e);
		}
		return (T) castValue.getValue();
	}
}
