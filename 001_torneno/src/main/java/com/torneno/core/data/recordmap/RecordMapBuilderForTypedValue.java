package com.torneno.core.data.recordmap;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.LinkedHashMapWithAttributes;
import com.torneno.core.expr.portable.PortableTypedValue;
import com.torneno.core.expr.portable.RecordProxyDatatypeUtils;
import com.torneno.core.expr.portable.Thunk;
import com.torneno.core.type.PortableDatatype;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.type.AppianTypeLong;

import java.util.Map;

import javax.xml.namespace.QName;

/**
 * A builder class for a {@link PortableTypedValue} containing a {@link LinkedHashMapWithAttributes} of TypedValues.
 */
class RecordMapBuilderForTypedValue extends RecordMapBuilder<PortableTypedValue, PortableTypedValue> {
	/**
	 * The map is created once with the hidden attributes and filled in place by the add methods;
	 * build wraps this same map.
	 */
	private LinkedHashMapWithAttributes<PortableTypedValue, PortableTypedValue> recordMap;
	private final String recordTypeUuid;
	private final Thunk thunk;

	RecordMapBuilderForTypedValue(String recordTypeUuid, ImmutableDictionary hiddenAttributes, Thunk thunk) {
		this.recordTypeUuid = recordTypeUuid;
		this.thunk = thunk;
		this.recordMap = new LinkedHashMapWithAttributes<>(hiddenAttributes);
	}

	/**
	 * Add a single field or relationship to the record map
	 * @return true if the field or relationship was successfully added, otherwise false
	 */
	@Override
	public boolean addFieldOrRelation(String key, PortableTypedValue value) {
		// Keys are stored as STRING typed values. Returns false when the key already held a
		// non-null value, which the new value then replaces.
		return recordMap.put(thunk.newTypedValue(AppianTypeLong.STRING, key), value) == null;
	}

	/**
	 * Add multiple fields and relationships to the record map.
	 */
	@Override
	public void addFieldsOrRelations(Map<String, ? extends PortableTypedValue> fieldOrRelationKeysToValues) {
		// Unlike addFieldOrRelation, a key that is already present is overwritten without any
		// report.
		fieldOrRelationKeysToValues.forEach((fieldKey, value) ->
				recordMap.put(thunk.newTypedValue(AppianTypeLong.STRING, fieldKey), value));
	}

	/**
	 * Returns the PortableTypedValue for a record proxy value containing a LinkedHashMapWithAttributes type.
	 */
	@Override
	public PortableTypedValue build() {
		QName typeQName = RecordProxyDatatypeUtils.getProxyQName(recordTypeUuid);
		PortableDatatype datatype = thunk.getDatatype(typeQName);
		// The proxy type for the record type must already be known to the thunk; an unknown uuid
		// fails here.
		if (datatype == null) {
			throw new AppianRuntimeException(ErrorCode.RECORD_MAP_TYPE_RECORD_NOT_FOUND, typeQName);
		}
		return thunk.newTypedValue(datatype.getId(), recordMap);
	}
}
