/*
 * List form of the dictionary cast: the value is first cast to a list of the record type found by
 * its qualified name, then that list value is cast to a list of record type references and its raw
 * value is returned.
 */
package com.torneno.core.type.record_type_reference;

import com.torneno.core.data.Record;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.RecordTypeConstants;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;
import com.torneno.core.type.TypeCastException;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

/**
 * Cast a list of dictionaries to a list of record reference types.
 * 
 */
@Deprecated
public class CastListDictionaryToRecordTypeReferenceList extends Cast {

	@Override
	public <T> T cast(Type<T> castTo, Type castFrom, Object from, Session session) throws InvalidTypeException {
		Type<Record> recordTypeTypeList = Type.getType(RecordTypeConstants.QNAME).listOf();
		Value<Record> recordValueTypeList = recordTypeTypeList.cast(castFrom.valueOf(from), session);
		Value<?> castValue;
		try {
			castValue = Type.LIST_OF_RECORD_TYPE_REFERENCE.cast(recordValueTypeList, session);
		} catch (TypeCastException e) {
			// Reports the failure against the caller's types, not the intermediate list type.
			throw new TypeCastException(castFrom, castTo, e);
		}
		return (T) castValue.getValue();
	}

}
