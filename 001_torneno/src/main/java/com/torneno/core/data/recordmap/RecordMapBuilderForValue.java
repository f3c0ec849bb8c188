package com.torneno.core.data.recordmap;

import com.torneno.core.data.HiddenAttributes;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.RecordMap;
import com.torneno.core.data.RecordTypeReference;
import com.torneno.core.expr.portable.RecordProxyDatatypeUtils;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 *
 *	Builder for record proxy {@link Value}s holding a {@link RecordMap}. Created via {@link RecordMapFactory},
 *	which adds the {@link RecordTypeReference}; fields and relationships may then be added one at a time.
 */
public class RecordMapBuilderForValue extends RecordMapBuilder<Value<?>, Value<RecordMap>> {
	/**
	 * Zero-length arrays passed to toArray only to fix the runtime component type of the result.
	 */
	private static final String[] STRING_ARRAY_INITIALIZER = new String[0];
	private static final Value<?>[] VALUE_ARRAY_INITIALIZER = new Value[0];

	private final String recordTypeUuid;
	/**
	 * Insertion order is kept, so the built map lists fields in the order they were added.
	 */
	private final Map<String, Value<?>> keyValues = new LinkedHashMap<>();
	private final Map<String, Value<?>> hiddenKeyToValue = new LinkedHashMap<>();
	/**
	 * Changed keys are only recorded here and are written into the hidden attributes in build.
	 */
	private final Set<String> changedKeys = new HashSet<>();

	/**
	 * Instantiate a new {@link RecordMapBuilderForValue} that builds a {@link RecordMap}
	 * for the given recordTypeUuid with no underlying data.
	 */
	RecordMapBuilderForValue(String recordTypeUuid) {
		this.recordTypeUuid = recordTypeUuid;
	}

	/**
	 * Adds a single field or relationship to the record map.
	 * @returns true if the key was not already present, false otherwise
	 */
	@Override
	public boolean addFieldOrRelation(String key, Value<?> value) {
		// Returns false when the key already held a non-null value, which is then replaced.
		return keyValues.put(key, value) == null;
	}

	/**
	 * Adds a single field or relationship to the record map and mark it as changed.
	 */
	public void addChangedFieldOrRelation(String key, Value<?> value) {
		keyValues.put(key, value);
		changedKeys.add(key);
	}

	/**
	 * Add multiple fields and relationships to the record map.
	 */
	@Override
	public void addFieldsOrRelations(Map<String, ? extends Value<?>> fieldOrRelationKeysToValues) {
		fieldOrRelationKeysToValues.forEach((fieldKey, value) -> keyValues.put(fieldKey, value));
	}

	/**
	 * Creates a {@link Value} with the correct {@link Type} value and a {@link RecordMap} representing the data.
	 */
	@Override
	public Value<RecordMap> build() {
		Type proxyType = RecordProxyDatatypeUtils.getProxyType(recordTypeUuid);
		// Change markers are written only when tracking is enabled and at least one key was added
		// as changed.
		if (HiddenAttributes.isRecordMapChangeTrackingEnabled() && changedKeys.size() > 0) {
			HiddenAttributes.markAllChangedFields(changedKeys, hiddenKeyToValue);
		}
		// A "V" entry added earlier is kept; otherwise the current version is set, so every built
		// map carries one.
		if (!hiddenKeyToValue.containsKey("V")) {
			hiddenKeyToValue.put("V", HiddenAttributes.CURRENT_VERSION_VALUE);
		}
		// keySet and values of the same LinkedHashMap iterate in matching order, so names and
		// values pair up by index.
		ImmutableDictionary newHiddenAttributes = new ImmutableDictionary(
				hiddenKeyToValue.keySet().toArray(STRING_ARRAY_INITIALIZER),
				hiddenKeyToValue.values().toArray(VALUE_ARRAY_INITIALIZER));
		return proxyType.valueOf(new RecordMap(
								  keyValues.keySet().toArray(STRING_ARRAY_INITIALIZER),
								  keyValues.values().toArray(VALUE_ARRAY_INITIALIZER),
								  newHiddenAttributes));
	}

	/*
	 *  Add RecordTypeReference to hidden attribute map
	 */
	public void addRecordTypeReference(String recordTypeKey, Value<RecordTypeReference> recordTypeReferenceValue) {
		// The factory calls this with "recordType"; a second call with the same key replaces the
		// first value.
		hiddenKeyToValue.put(recordTypeKey, recordTypeReferenceValue);
	}
}
