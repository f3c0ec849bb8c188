package com.torneno.core.data;

import com.torneno.core.expr.portable.KeysOptimized;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Reads and writes the hidden attributes of a record map, mainly the changed fields map under C
 * and the version under V. Changed fields map each key either to its old value or to the change
 * sentinel.
 */
public final class HiddenAttributes {
  /** key holding the record type of the recordMap **/
  public static final String RECORD_TYPE_KEY = "recordType";
  /**
   * key holding the changed fields of the recordMap: a map from each changed key to its old value,
   * or to the change sentinel when no old value is tracked.
   **/
  public static final String CHANGED_FIELDS_KEY = "C";
  /** key indicating the version of data the recordMap comes from. This can effect certain logic. **/
  public static final String VERSION_KEY = "V";

  /**
   * Not listed in KEYS.
   */
  public static final String WRITE_UUID_KEY = "writeUuid";

  /**
   * Placeholder value associated with keys in the changed fields map when no old value is tracked.
   **/
  public static final Value<?> CHANGE_SENTINEL_VALUE = Type.SENTINEL.valueOf("X");
  /**
   * Passing a zero-length array to toArray makes it return a String[] sized to the collection.
   */
  public static final String[] STRING_ARRAY_INITIALIZER = new String[]{};

  private HiddenAttributes() { }

  /**
   * Fixed at true, so isRecordMapChangeTrackingEnabled always returns true.
   */
  private static final boolean RECORD_MAP_CHANGE_TRACKING_ENABLED = true;

  public static boolean isRecordMapChangeTrackingEnabled() {
    return RECORD_MAP_CHANGE_TRACKING_ENABLED;
  }

  /**
   * Fixed at true, so isRecordMapRelatedRecordsTrackingEnabled always returns true.
   */
  private static final boolean RECORD_MAP_RELATED_RECORDS_TRACKING_ENABLED = true;

  public static boolean isRecordMapRelatedRecordsTrackingEnabled() {
    return RECORD_MAP_RELATED_RECORDS_TRACKING_ENABLED;
  }

  /**
   * Returns the record field data of the object if a change to it should be tracked, that is when:
   * (1) change tracking is enabled
   * (2) the object is a record field with record field data
   * (3) the field is synced with the record type source
   * (4) the field is not a related record field
   * Otherwise returns null.
   */
  public static RecordFieldData getRecordFieldDataIfShouldTrackThisChange(Object potentialRecordField) {
    if (!isRecordMapChangeTrackingEnabled()) return null;
    if (!(potentialRecordField instanceof RecordField)) return null;
    RecordFieldData recordFieldData = ((RecordField)potentialRecordField).getRecordFieldData();
    if (recordFieldData == null
        || !recordFieldData.isRecordTypeSourceSynced()
        || recordFieldData.isRelatedRecordField()) return null;
    return recordFieldData;
  }

  /**
   * Simply tries to return the object's RecordRelationshipData and filters out unsupported objects or invalid
   * data objects by returning null.
   * @param potentialRecordRelationship the object to attempt to get the relationship data for
   * @return null if there is a good reason to omit tracking for this object, otherwise the relationship data
   */
  public static RecordRelationshipData getRecordRelationshipDataIfShouldTrackThisChange(Object potentialRecordRelationship) {
    if (!isRecordMapRelatedRecordsTrackingEnabled()) return null;
    if (!(potentialRecordRelationship instanceof RecordRelationshipReference)) return null;
    RecordRelationshipData relationshipData = ((RecordRelationshipReference)potentialRecordRelationship)
        .getRecordRelationshipData();
    List<String> relationshipPath = relationshipData.getRelationshipPath();
    // A null or empty path counts as a direct relationship and is tracked.
    if (relationshipPath != null && !relationshipPath.isEmpty()) {
      // Relationships reached through a path are not tracked
      return null;
    }
    return relationshipData;
  }

  /**
   * <p> This adds changed fields data, including the oldVersion of the value, for
   * the specified relationshipUuid, if the record map didn't already contain the specified UUID.
   *
   * <p> If the record's related records were null or empty prior to the set, the change sentinel is stored. Otherwise
   * we store the identifier or an array of identifiers. If any of the identifiers are null then we
   * might end up with a list like [1, null, 3].
   */
  public static RecordMap addChangedFieldsForRelationship(
      String relationshipUuid, RecordMap originalRecordMap, RecordMap updatedRecordMap) {
    // Only the first change to a relationship records its old identifiers; later updates find the
    // key already marked and keep the value captured before the first change.
    Set<String> existingChangedUuids = originalRecordMap.getChangedKeyToValue().keySet();
    if (!existingChangedUuids.contains(relationshipUuid)) {
      Value<?> oldIdentifierValues = getRelatedRecordIdentifierValues(relationshipUuid, originalRecordMap);
      return addChangedFields(updatedRecordMap, new String[]{relationshipUuid}, new Value[]{oldIdentifierValues});
    }
    return updatedRecordMap;
  }

  /**
   * Marks the relationship as changed when the original record map does not contain it, i.e. when the
   * relationship was created implicitly by the update.
   */
  public static RecordMap markRelationshipChangedIfImplicitlyCreated(
      RecordMap originalRecordMap, RecordMap updatedRecordMap, String relationshipUuid) {
    // A key already present in the original map was not created by this update.
    if (originalRecordMap.containsKey(relationshipUuid)) {
      return updatedRecordMap;
    }
    return addChangedFields(updatedRecordMap, new String[]{relationshipUuid});
  }

  public static Value getRelatedRecordIdentifierValues(String relationshipUuid, RecordMap recordMap) {
    Value relationshipValue = recordMap.get(relationshipUuid);

    // A missing relationship or a null value means there were no related records before the set,
    // so the sentinel is stored.
    if (relationshipValue == null) {
      return CHANGE_SENTINEL_VALUE;
    }
    Object relationshipValueAsObject = relationshipValue.getValue();
    if (relationshipValueAsObject == null) {
      return CHANGE_SENTINEL_VALUE;
    }

    if (relationshipValueAsObject instanceof RecordMap) {
      return ((RecordMap) relationshipValueAsObject).getIdentifierValue();
    } else if (relationshipValueAsObject instanceof RecordMap[]) {
      RecordMap[] relatedRecordMaps = (RecordMap[]) relationshipValueAsObject;
      // An empty array has no identifier to record and no first element to take the type from, so
      // it stores the sentinel.
      if (relatedRecordMaps.length == 0) {
        return CHANGE_SENTINEL_VALUE;
      }
      // The list type comes from the first related record's identifier.
      Type identifierType = relatedRecordMaps[0].getIdentifierValue().getType();
      // Some of the identifiers may be null, giving a list like [1, null, 12]
      List<?> relatedRecordMapIdentifiers = Arrays.stream(relatedRecordMaps)
          .map(relatedRecordMap -> relatedRecordMap.getIdentifierValue().getValue())
          .collect(Collectors.toList());
      // For related records with identifiers 1, null and 12, this yields a list value of the
      // identifier type holding [1, null, 12].
      return identifierType.listOf().valueOf(relatedRecordMapIdentifiers.toArray());
    } else {
      // Any other value type has no identifiers to record.
      return CHANGE_SENTINEL_VALUE;
    }
  }

  /**
   * Mark all the keys in changed as dirty
   */
  public static void markAllChangedFields(Set<String> changedKeys, Map<String, Value<?>> hiddenKeyValues) {
    // We need to create an immutable dictionary with key to sentinel value to persist it in the recordMap
    ImmutableDictionary newChangedFields = _createChangedFieldsMap(changedKeys);
    // Replaces any existing changed fields entry, dropping its old values, and writes into the
    // caller's map.
    hiddenKeyValues.put(HiddenAttributes.CHANGED_FIELDS_KEY, Type.MAP.valueOf(newChangedFields));
  }

  public static RecordMap addChangedFields(RecordMap recordMap, String[] changedKeysToAddArray) {
    // An empty array leaves the record map unchanged.
    if (changedKeysToAddArray.length == 0) {
      return recordMap;
    }
    Value[] changedKeyValues = new Value[changedKeysToAddArray.length];
    // Every key gets the sentinel because no old values are known here.
    Arrays.fill(changedKeyValues, HiddenAttributes.CHANGE_SENTINEL_VALUE);
    return addChangedFields(recordMap, changedKeysToAddArray, changedKeyValues);
  }

  /**
   * Adds the keys and associated values in changedKeysToAddArray and changedValuesToAddArray to the record's changed fields.
   * Keys that are already marked as changed keep their previous value.
   * @param recordMap The recordMap to modify
   * @param changedKeysToAddArray The field UUIDs to mark as changed
   * @param changedValuesToAddArray The values to add the field in changedKeysToAddArray with
   * @return A copy of recordMap with changedKeysToAddArray's values marked as changed
   */
  public static RecordMap addChangedFields(RecordMap recordMap, String[] changedKeysToAddArray, Value[] changedValuesToAddArray) {
    // Keys and values are paired by position, so unequal lengths cannot be matched up.
    if (changedKeysToAddArray.length != changedValuesToAddArray.length) {
      throw new IllegalArgumentException(
          "changedKeysToAddArray= " + Arrays.asList(changedKeysToAddArray)
              + " and changedValuesToAddArray= " + Arrays.asList(changedValuesToAddArray)
              + ", however they must be of equal length.");
    }
    // Do not update the changed fields if there are no keys to add.
    if (changedKeysToAddArray.length == 0) {
      return recordMap;
    }

    Value<?> oldChangedFields = recordMap.getHiddenAttribute(HiddenAttributes.CHANGED_FIELDS_KEY);
    ImmutableDictionary oldChangedFieldsMap = (ImmutableDictionary)oldChangedFields.getValue();
    // Without an existing changed fields map the given keys and values are stored directly.
    if (oldChangedFieldsMap == null) {
      return recordMap.withHiddenAttributes(setChangedFieldsWithValues(
          recordMap.getHiddenAttributes(),
          Arrays.asList(changedKeysToAddArray),
          Arrays.asList(changedValuesToAddArray)));
    }
    Set<String> oldKeys = oldChangedFieldsMap.keys();
    // because we want to append new values to the previous ones
    List<String> combinedKeys = new ArrayList<>(oldKeys);
    // combinedKeys and combinedValues are paired by index, so every key appended below must get
    // its value appended in the same step.
    List<Value> combinedValues = new ArrayList<>(Arrays.asList(oldChangedFieldsMap.getValues()));
    for (int i = 0; i < changedKeysToAddArray.length; i++) {
      // Keys already marked as changed are skipped (e.g., if oldKeys=[a] and changedKeysToAddArray=[b,a],
      // then the only new entry we make is b, the previous a value won't change).
      if (!oldKeys.contains(changedKeysToAddArray[i])) {
        combinedKeys.add(changedKeysToAddArray[i]);
        combinedValues.add(changedValuesToAddArray[i]);
      }
    }
    return recordMap.withHiddenAttributes(
        setChangedFieldsWithValues(recordMap.getHiddenAttributes(), combinedKeys, combinedValues));
  }

  public static RecordMap removeChangedFields(RecordMap recordMap, String[] changedKeysToRemoveArray) {
    Value<?> oldChangedFields = recordMap.getHiddenAttribute(HiddenAttributes.CHANGED_FIELDS_KEY);
    if (oldChangedFields == null || oldChangedFields.isNull()) {
      return recordMap;
    }
    // Nothing to remove
    if (changedKeysToRemoveArray.length == 0) {
      return recordMap;
    }
    List<String> changedKeysToRemove = Arrays.asList(changedKeysToRemoveArray);
    ImmutableDictionary oldChangedFieldsMap = (ImmutableDictionary)oldChangedFields.getValue();
    KeysOptimized oldChangedKeys = oldChangedFieldsMap.keys();
    Set<String> newChangedKeys = new HashSet<>(oldChangedKeys);
    newChangedKeys.removeAll(changedKeysToRemove);

    // Equal sizes mean none of the requested keys were marked, so the map is returned as is and
    // its stored old values stay intact.
    if (newChangedKeys.size() == oldChangedKeys.size()) {
      // Nothing was removed, so the record map stays as it is
      return recordMap;
    }
    // Rebuilding from a key set stores the change sentinel for every remaining key, so any tracked
    // old values are lost, e.g. {a: 5, b: 7} minus [b] becomes {a: sentinel}.
    return recordMap.withHiddenAttributes(setChangedFields(recordMap.getHiddenAttributes(), newChangedKeys));
  }

  /**
   * Checks the recordMap for the specified key within the changed fields.
   *
   * This method checks only that the specified key is marked as changed, and therefore should not be used to detect
   * whether the ID of a record has changed. Instead, use {@link #isRecordIdFieldChanged}.
   */
  public static boolean isKeyChanged(RecordMap recordMap, String key) {
    ImmutableDictionary changedFieldsMap = getChangedFieldsMap(recordMap);
    return changedFieldsMap != null && changedFieldsMap.containsKey(key);
  }

  /**
   * Determines whether the record ID field on this recordMap has actually been changed.
   *
   * From version 3 on, the ID key may be marked as changed together with its old value. It then only counts as
   * changed when the stored old value is the change sentinel or differs from the current value.
   * Before version 3, the ID counts as changed whenever it is marked as changed.
   */
  public static boolean isRecordIdFieldChanged(
      RecordMap recordMap,
      String identifierKey) {
    ImmutableDictionary changedFieldsMap = getChangedFieldsMap(recordMap);
    if (changedFieldsMap == null) {
      return false;
    }
    // Record maps with a version less than three have no old values
    if (getVersion(recordMap) < 3) {
      return isKeyChanged(recordMap, identifierKey);
    }

    // Compare the stored old value of the id key with the current value; if they match,
    // the value is not actually changing even though the key is marked as changed.
    if (isKeyChanged(recordMap, identifierKey)) {
      // No old value was tracked for the id key
      if (changedFieldsMap.get(identifierKey).equals(HiddenAttributes.CHANGE_SENTINEL_VALUE)) {
        return true;
      } else {
        // A stored old value equal to the current one is a no-op update, e.g. old 5 and current 5
        // give false.
        return !recordMap.get(identifierKey).getValue().equals(changedFieldsMap.get(identifierKey).getValue());
      }
    }
    return false;
  }

  /**
   * Determines whether any of the given field UUIDs is marked as changed on the recordMap.
   * When the identifier key is the only changed field, the result is decided by {@link #isRecordIdFieldChanged}.
   */
  public static boolean anyBaseFieldChanged(RecordMap recordMap, List<String> validFieldUuids, String identifierKey) {
    ImmutableDictionary changedFieldsMap = HiddenAttributes.getChangedFieldsMap(recordMap);
    if (changedFieldsMap == null) {
      return false;
    }
    // Edge Case: The ID key is the only changed field in the RecordMap.
    // In this case we still need to do the old value check to make sure this is not a trivial no-op update.
    if (changedFieldsMap.size() == 1 && changedFieldsMap.containsKey(identifierKey)) {
      return isRecordIdFieldChanged(recordMap, identifierKey);
    }
    return changedFieldsMap.keys()
        .stream()
        .anyMatch(validFieldUuids::contains);
  }

  public static Integer getVersion(RecordMap recordMap) {
    Value<?> versionValue = recordMap.getHiddenAttribute(HiddenAttributes.VERSION_KEY);
    if (versionValue == null || versionValue.isNull()) {
      throw new IllegalStateException("No version set on recordMap");
    }
    // The version is expected to be stored as an integer value.
    return (Integer) versionValue.getValue();
  }

  public static Optional<String> getRecordMapKeyFromIndex(Object index){
    // Field data is checked before relationship data, and both checks return nothing while their
    // tracking flag is off.
    RecordFieldData recordFieldData = getRecordFieldDataIfShouldTrackThisChange(index);
    if (recordFieldData != null) {
      return Optional.of(recordFieldData.getStorageKey());
    }
    RecordRelationshipData recordRelationshipData = getRecordRelationshipDataIfShouldTrackThisChange(index);
    if (recordRelationshipData != null) {
      return Optional.of(recordRelationshipData.getStorageKey());
    }
    return Optional.empty();
  }

  /**
   * Gets the Immutable Dictionary that contains the changed fields with values, null if there is no changed field map present.
   */
  public static ImmutableDictionary getChangedFieldsMap(RecordMap recordMap) {
    Value<?> changedFields = recordMap.getHiddenAttribute(HiddenAttributes.CHANGED_FIELDS_KEY);
    if (changedFields == null || changedFields.isNull()) {
      return null;
    }
    return (ImmutableDictionary)changedFields.getValue();
  }

  /**
   * Returns an empty immutable map rather than null when no changed fields are set, unlike
   * getChangedFieldsMap; putting into it throws UnsupportedOperationException.
   */
  static Map<String, Value> getChangedKeyToValue(ImmutableDictionary hiddenAttributes) {
    Value changedFieldsValue = hiddenAttributes.getValue(CHANGED_FIELDS_KEY);
    if (Value.isNull(changedFieldsValue)) {
      return Collections.EMPTY_MAP;
    }
    return (ImmutableDictionary)changedFieldsValue.getValue();
  }

  static Value getVersionValue(ImmutableDictionary hiddenAttributes) {
    return hiddenAttributes.getValue(VERSION_KEY);
  }

  /**
   * Sets the C key in the dictionary to the given changed fields.
   */
  private static ImmutableDictionary setChangedFields(ImmutableDictionary hiddenAttrs, Set<String> changedKeys) {
    // We need to create an immutable dictionary with key to sentinel value to persist it in the recordMap
    ImmutableDictionary changedFieldsMap = _createChangedFieldsMap(changedKeys);
    // Replaces the whole changed fields entry rather than merging with it.
    return hiddenAttrs.set(CHANGED_FIELDS_KEY, Type.MAP.valueOf(changedFieldsMap));
  }

  /**
   * Sets the C key's value in the dictionary to the given changed fields and new values.
   */
  private static ImmutableDictionary setChangedFieldsWithValues(
      ImmutableDictionary hiddenAttrs,
      List<String> changedKeys,
      List<Value> changedKeyValues) {
    // We need to create an immutable dictionary with key to value to persist it in the recordMap
    ImmutableDictionary changedFieldsMap = _createChangedFieldsMapWithValues(changedKeys, changedKeyValues);
    // Replaces the whole changed fields entry; the caller has already merged any old entries into
    // the lists.
    return hiddenAttrs.set(CHANGED_FIELDS_KEY, Type.MAP.valueOf(changedFieldsMap));
  }

  /**
   * Given a set of changed keys we create an immutable dictionary of key to sentinel value.
   */
  private static ImmutableDictionary _createChangedFieldsMap(Set<String> changedKeys) {
    Value[] changedKeyValues = new Value[changedKeys.size()];
    Arrays.fill(changedKeyValues, HiddenAttributes.CHANGE_SENTINEL_VALUE);

    return new ImmutableDictionary(
        changedKeys.toArray(HiddenAttributes.STRING_ARRAY_INITIALIZER),
        changedKeyValues);
  }

  /** Given a list of changed keys and their values we create an immutable dictionary of key to value.
   */
  private static ImmutableDictionary _createChangedFieldsMapWithValues(
      List<String> changedKeys,
      List<Value> changedKeyValues) {

    return new ImmutableDictionary(changedKeys, changedKeyValues);
  }

  /**
   * Keys on the recordMap notated by this should be hidden from users as data
   **/
  public static final List<String> KEYS = Collections.unmodifiableList(Arrays.asList(
      RECORD_TYPE_KEY,
      CHANGED_FIELDS_KEY,
      VERSION_KEY));


  // Version without change tracking information.
  public static final int PRE_CHANGE_TRACKING_VERSION = 1;
  // Version with change tracking information for fields.
  public static final int FIELD_CHANGE_TRACKING_VERSION = 2;
  // Version with change tracking information for fields and related records, including old values.
  public static final int RELATED_RECORDS_TRACKING_VERSION = 3;

  /**
   * The version checks compare against 3, the value this constant currently has.
   */
  public static final int CURRENT_VERSION = RELATED_RECORDS_TRACKING_VERSION;
  public static final Value CURRENT_VERSION_VALUE = Type.INTEGER.valueOf(CURRENT_VERSION);

}
