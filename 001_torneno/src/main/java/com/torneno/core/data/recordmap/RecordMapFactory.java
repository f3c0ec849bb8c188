package com.torneno.core.data.recordmap;

import com.torneno.core.data.HiddenAttributes;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.RecordMap;
import com.torneno.core.data.RecordTypeReference;
import com.torneno.core.expr.portable.PortableLiteralStorageTypeFactory;
import com.torneno.core.expr.portable.PortableTypedValue;
import com.torneno.core.expr.portable.Thunk;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

/**
 * A helper class for creating RecordMaps and their builders
 */
public class RecordMapFactory {

	private final PortableLiteralStorageTypeFactory storageTypeFactory;
	private final Thunk thunk;

	public RecordMapFactory(PortableLiteralStorageTypeFactory portableLiteralStorageTypeFactory, Thunk thunk) {
		this.storageTypeFactory = portableLiteralStorageTypeFactory;
		this.thunk = thunk;
	}

	/**
	 * Creates a {@link RecordMapBuilderForTypedValue}.
	 */
	public RecordMapBuilder<PortableTypedValue, PortableTypedValue> createTypedValueBuilder(String recordTypeUuid, ImmutableDictionary recordTypeMetadata) {
		// The metadata becomes the map's hidden attributes as given. Unlike createValueBuilder, no
		// record type reference or version is added, so callers must supply them, for example from
		// getRecordMetadata.
		return new RecordMapBuilderForTypedValue(recordTypeUuid, recordTypeMetadata, thunk);
	}


	/**
	 * Creates a {@link RecordMapBuilderForValue}.
	 */
	public RecordMapBuilderForValue createValueBuilder(String recordTypeUuid) {
		RecordMapBuilderForValue builder = new RecordMapBuilderForValue(recordTypeUuid);
		RecordTypeReference recordTypeReference = storageTypeFactory.createRecordTypeReference(recordTypeUuid);
		// Uses the same "recordType" key as getRecordMetadata, so built and empty maps hold the
		// reference under one key.
		builder.addRecordTypeReference("recordType", Type.RECORD_TYPE_REFERENCE.valueOf(recordTypeReference));
		return builder;
	}

	/**
	 * Creates an empty {@link RecordMap} for the given record type.
	 */
	public RecordMap empty(String recordTypeUuid) {
		// No fields, only the hidden record type reference and version.
		return new RecordMap(new String[] {}, new Value[] {}, this.getRecordMetadata(recordTypeUuid));
	}

	/**
	 * Creates an {@link ImmutableDictionary} with the required initial values for constructing an empty {@link RecordMap}
	 * as well as a LinkedHashMapWithAttributes.
	 */
	public ImmutableDictionary getRecordMetadata(String recordTypeUuid) {
		RecordTypeReference recordTypeReference = storageTypeFactory.createRecordTypeReference(recordTypeUuid);
		// The same two hidden entries, "recordType" and "V", that RecordMapBuilderForValue ends up
		// with after build.
		return ImmutableDictionary.of("recordType",
				Type.RECORD_TYPE_REFERENCE.valueOf(recordTypeReference),
				"V",
				HiddenAttributes.CURRENT_VERSION_VALUE);
	}

}
