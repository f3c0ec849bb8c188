package com.torneno.core.expr.portable.storage;

import com.torneno.core.data.HiddenAttributes;
import com.torneno.core.data.IndexOfRecordMap;
import com.torneno.core.data.RecordField;
import com.torneno.core.data.RecordFieldData;
import com.torneno.core.data.RecordMap;
import com.torneno.core.data.RecordRelationshipReference;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.UpdateMode;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.fn.info.TypenameForDisplay;
import com.torneno.core.expr.portable.Condense;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.tree.Select;
import com.torneno.core.util.PortableArrayUtils;
import com.torneno.exceptions.OperationNullException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Storage of a list of record maps.
 */
public final class StorageRecordMapArray extends StorageCommonMapArray<RecordMap> {

  private static final long serialVersionUID = 1L;
  /**
   * Single shared instance; the constructor is private, so callers go through getInstance().
   */
  private static final StorageRecordMapArray INSTANCE = new StorageRecordMapArray();

  private StorageRecordMapArray() {
    super("RecordMap", "List of RecordMap");
  }

  public static StorageRecordMapArray getInstance() {
    return INSTANCE;
  }

  @Override
  public StorageRecordMap getComponentStorage() {
    return StorageRecordMap.getInstance();
  }

  @Override
  public Class<RecordMap[]> getStorageClass() {
    return com.torneno.core.data.RecordMap[].class;
  }

  @Override
  public boolean isInstance(Object obj) {
    return obj instanceof RecordMap[];
  }

  @Override
  public RecordMap[][] newArray(int size) {
    return new RecordMap[size][];
  }

  @Override
  public Optional<Type> getNonExternalizableType(RecordMap[] value, Type<RecordMap[]> type) {
    return Optional.of(type);
  }

  /**
   * If we have an index list, then it will iterate over each of the values from the index list and select that value
   * from each of the RecordMap objects. This will result in the appropriate "transpose" of what the user sees from the
   * record editor (each entry in the list of index value corresponds to a single row).
   *
   *
   * {@inheritDoc}
   */
  @Override
  protected Value doSelect(final Value<RecordMap[]> value, final Select.SelectIndex[] indices, final Value defaultValue,
      final Session session, final boolean isInsideSysRule) {

    // Assumes indices holds at least one entry; only the first is consumed here.
    final Select.SelectIndex currentIndex = indices[0];
    Value indexValue = devariantIndex(currentIndex.getIndexValue(), session);

    // validate null and default value
    validateDoSelect(value, indexValue, defaultValue, session);

    Type indexValueType = indexValue.getType();
    // Copy of indices without the first entry, e.g. three indices leave a two-element array for
    // the nested selects.
    final Select.SelectIndex[] remainingIndices = PortableArrayUtils.removeAtIndexInto(indices, 0,
        new Select.SelectIndex[indices.length - 1]);

    // Order matters: a non-index-type value starting with "_" is routed to special properties
    // before the integer and list checks. An integer index goes to the parent with the full
    // indices array, not remainingIndices.
    if (!getComponentStorage().getIndexTypes().contains(indexValueType) && indexValue.toString().startsWith("_")) {
      // select from special properties
      return doSelect_fromSpecialProperties(value, indexValue.toString(), remainingIndices, defaultValue, session, isInsideSysRule);
    } else if (Type.INTEGER.equals(indexValueType.typeOf())) {
      // select using usual accessor
      return super.doSelect(value, indices, defaultValue, session, isInsideSysRule);
    } else if (indexValueType.isListType()) {
      // select from a list index
      Object[] indexList = (Object[]) indexValue.getValue();
      // Each list entry selects one column across all rows, giving one result per entry.
      return doSelect_listIndex(value, currentIndex.getIndexType(), indexList, remainingIndices, defaultValue, session, isInsideSysRule);
    }
    // select from a scalar index
    return doSelect_scalarIndex(value, currentIndex.getIndexType(), indexValue.getValue(), remainingIndices, defaultValue, session, isInsideSysRule);
  }

  /**
   * Help us transpose the list of indexes (which correspond to columns) into new lists.
   */
  private Value doSelect_listIndex(final Value<RecordMap[]> value, final Select.SelectIndex.IndexType indexType,
      final Object[] listIndices, final Select.SelectIndex[] remainingIndices, final Value defaultValue, final Session session,
      final boolean isInsideSysRule) {
    final int length = listIndices.length;
    // pass an empty set of indexes, since any additional indexes should be applied on the results and *not*
    // on the retrieval of columns from the underlying storage.
    final Select.SelectIndex[] emptyIndices = new Select.SelectIndex[0];
    // One Variant per list index entry. For example, 3 field indices over 5 record maps give a
    // list of 3 Variants, each holding 5 values.
    final Variant[] results = new Variant[length];
    for (int i = 0; i < length; i++) {
      Object index = listIndices[i];
      final Value selectedValue = doSelect_scalarIndex(value, indexType, index, emptyIndices, defaultValue,
          session, isInsideSysRule);
      if (selectedValue.getType().isListType()) {
        // A list selected by a single index would make a list of lists, which isn't supported
        throw new ExpressionRuntimeException(ErrorCode.RECORD_MAP_INDEX_LIST_OF_LIST,
            new Object[]{getIndexErrorName(index), selectedValue.getType().typeOf()});
      }
      // Wraps plain Values so the result array is uniformly Variant.
      results[i] = selectedValue instanceof Variant ? (Variant) selectedValue : new Variant(selectedValue);
    }
    // Remaining indices apply to the transposed result, not to the underlying maps.
    return Type.LIST_OF_VARIANT.valueOf(results).select(remainingIndices, defaultValue, session, isInsideSysRule);
  }

  /**
   * A RecordField reports its field name; anything else uses String.valueOf, so a null index shows
   * as "null".
   */
  private String getIndexErrorName(Object index){
    if(index instanceof RecordField){
      return ((RecordField) index).getFieldName();
    }
    return String.valueOf(index);
  }

  private Value doSelect_scalarIndex(final Value<RecordMap[]> value, final Select.SelectIndex.IndexType indexType, final Object index,
      final Select.SelectIndex[] remainingIndices, final Value defaultValue, final Session session,
      final boolean isInsideSysRule) {

    final RecordMap[] recordMaps = value.getValue();

    // Intermediate levels get no default, so a missing value is not replaced before the remaining
    // indices are applied.
    Value tempDefaultValue = null;
    // Once the last index is found, then use the default value (if specified)
    if (remainingIndices.length == 0) {
      tempDefaultValue = defaultValue;
    }

    // One result per record map, in row order.
    final Value[] results = new Value[recordMaps.length];
    for (int i = 0; i < recordMaps.length; i++) {
      results[i] = getComponentStorage().doSelect_scalarIndex(recordMaps[i], indexType, index, tempDefaultValue, session);
    }

    // The default value is passed again so it still applies if the remaining indices miss.
    return Condense.condenseList(results, session, Condense.CondenseMode.RETAIN_STRUCTURE).select(remainingIndices, defaultValue,
        session, isInsideSysRule);
  }

  /**
   * Always throws - we don't support string indices (or string list indices) for updating rows of RecordMap storage.
   */
  @Override
  protected Value doUpdate_StringIndex(Value value, String stringIndex, Value[] remainingIndices, Value assignValue, UpdateMode updateMode,
      Session session) {
    throw new ExpressionRuntimeException(ErrorCode.RECORD_MAP_INVALID_INDEX_VALUE, new Object[]{getListTypeName(value, session)});
  }

  /**
   * Always throws - we don't support string indices (or string list indices) for updating rows of RecordMap storage.
   */
  @Override
  protected Value doUpdate_StringListIndex(Value value, String[] listIndex, Value[] remainingIndices, Value assignValue, UpdateMode updateMode,
      Session session) {
    throw new ExpressionRuntimeException(ErrorCode.RECORD_MAP_INVALID_INDEX_VALUE, new Object[]{getListTypeName(value, session)});
  }

  /**
   * If we have a field or relationship index followed by a remaining index, the remaining index selects the rows to update by number.
   * The field or relationship index is moved in place of the remaining index, and a scalar assign value is enlisted to match a list
   * of row numbers.
   *
   * {@inheritDoc}
   */
  @Override
  protected Value update_scalarIndex(Value value, Object index, Value[] remainingIndices, Value assignValue, UpdateMode updateMode,
      Session session) {
    // The field-first rewrite only happens when another index follows; otherwise the parent
    // handles the update.
    if (remainingIndices.length != 0) {
      if (remainingIndices[0] == null) {
        throw new OperationNullException(ErrorCode.INVALID_OPERATION_NULL_INDEX,
            StorageCommonMap.MapOperationType.UPDATE.getOperationDescription(),
            getListTypeName(value, session));
      }
      // The following index is taken as row numbers, either a single Number or a Number[].
      final Object currentIndex = devariantIndex(remainingIndices[0], session).getValue();
      // For example, (field, [2,4]) with "x" becomes row indices [2,4] with remaining [field] and
      // assign value ["x","x"]. remainingIndices[0] is overwritten in the caller's array.
      if ((index instanceof RecordField || index instanceof RecordRelationshipReference)) {
        assignValue = expandAssignValueIfNecessary(value, currentIndex, assignValue, session);
        // When the row index and the assign value differ in scalarity, the parent's scalar update
        // is used instead.
        if(indexHasScalarityParity(currentIndex, assignValue)) {
          remainingIndices[0] = getIndexValue(index);
          return updateNumberIndex(value, currentIndex, remainingIndices, assignValue, updateMode, session);
        }
      }
    }
    return super.update_scalarIndex(value, index, remainingIndices, assignValue, updateMode, session);
  }

  /**
   * True for a Number row with a scalar value, or a Number[] row with a list value; other index
   * kinds give false.
   */
  private boolean indexHasScalarityParity(Object currentIndex, Value assignValue){
    return (currentIndex instanceof Number && !assignValue.getType().isListType()) ||
        (Number[].class.isInstance(currentIndex) && assignValue.getType().isListType());
  }

  /**
   * If the assign value is not a list, but the index is a listOf, expand the assign value to match the
   * index length.
   */
  private Value expandAssignValueIfNecessary(Value value, Object currentIndex, Value assignValue, Session session) {
    // Only for a list value with a Number[] row index and a scalar assign value. For example, rows
    // [1,3,5] with "a" give ["a","a","a"]; an empty row array gives an empty list.
    if(value.getType().isListType() && Number[].class.isInstance(currentIndex) && !assignValue.getType().isListType()) {
      Value[] enlistedValues = new Value[((Number[]) currentIndex).length];
      for(int i = 0; i < enlistedValues.length; i++) {
        enlistedValues[i] = assignValue;
      }
      return Value.valueOf(session, enlistedValues);
    }
    return assignValue;
  }


  /**
   * Updates the RecordMap at the index. If a record field change should be tracked, it is marked as changed, keeping the old value
   * when the key being updated matches the identifierKey; otherwise relationship changes are marked.
   */
  @Override
  protected RecordMap getUpdatedMapAtIndex(RecordMap map, Object index, Value assignValue, Value[] remainingIndices, UpdateMode updateMode,
      Session session) {
    RecordMap updatedRecordMap = super.getUpdatedMapAtIndex(map, index, assignValue, remainingIndices, updateMode, session);
    // Field change tracking takes precedence; relationship marking is only tried when the field
    // change is not tracked.
    RecordFieldData recordFieldData = HiddenAttributes.getRecordFieldDataIfShouldTrackThisChange(index);
    if (recordFieldData != null) {
      String fieldKey = recordFieldData.getStorageKey();
      // The sentinel stands in for the old value, except for the identifier key, whose real
      // previous value is kept.
      Value oldValue = HiddenAttributes.CHANGE_SENTINEL_VALUE;
      if (fieldKey.equals(map.getIdentifierKey())) {
        oldValue = map.getValue(fieldKey);
      }
      return HiddenAttributes.addChangedFields(updatedRecordMap, new String[] { fieldKey }, new Value[] { oldValue });
    }

    // A tracked relationship index returns immediately; the implicit-creation and
    // related-record-id checks are then skipped.
    Optional<RecordMap> recordMapWithRelationshipMarkedOpt = StorageRecordMapChangeTrackingHelper.markRelationshipChangedIfShouldTrack(
        index, map, updatedRecordMap
    );
    if(recordMapWithRelationshipMarkedOpt.isPresent()) {
      return recordMapWithRelationshipMarkedOpt.get();
    }

    // Both marks chain, so the related-record-id mark builds on the implicit-creation result.
    RecordMap recordMapWithRelationshipMarked = StorageRecordMapChangeTrackingHelper
        .markOnlyImplicitlyCreatedRelationshipChanged(index, getComponentStorage().getUpdatedRelationshipUuid(index, false, remainingIndices, session, map), map, updatedRecordMap
    );

    recordMapWithRelationshipMarked = StorageRecordMapChangeTrackingHelper.markRelationshipChangedIfIndexIsRelatedRecordIdField(
        index, map, recordMapWithRelationshipMarked
    );

    return recordMapWithRelationshipMarked;
  }

  /**
   * For each RecordMap specified by the listIndex, update the associated field using the collection of assignValue.
   */
  @Override
  protected RecordMap getUpdatedMapAtListIndex(RecordMap map, Object[] listIndex, Value[] assignValueArray, UpdateMode updateMode, Session session) {

    // Kept so old values and relationship comparisons use the pre-update map, since map is
    // reassigned on every iteration.
    RecordMap originalRecordMap = map;
    AbstractMap.SimpleEntry<String, Value> updatedKeyValue;

    // listIndex and assignValueArray are paired by position; assignValueArray must be at least as
    // long.
    for (int j = 0; j < listIndex.length; j++) {
      Object index = listIndex[j];

      // Key lookup needs the unwrapped index; the tracking helpers unwrap Variants themselves.
      Object unwrappedIndex = index instanceof Variant? ((Variant)index).getValue() : index;
      updatedKeyValue = getComponentStorage()
          .getSingleUpdatedKeyValue(map, unwrappedIndex, false, new Value[0], assignValueArray[j], updateMode, session);
      String newKey = updatedKeyValue.getKey();
      Value newValueAtKey = getComponentStorage().getValidValueForUpdate(map, listIndex[j], false, updatedKeyValue, session);

      String[] newKeys = {newKey};
      // Reassigned so each later entry builds on the earlier updates.
      map = (RecordMap) map.setAll(newKeys, new Value[]{newValueAtKey});
      RecordFieldData recordFieldData = HiddenAttributes.getRecordFieldDataIfShouldTrackThisChange(unwrappedIndex);

      if(recordFieldData != null){
        String identifierKey = originalRecordMap.getIdentifierKey();
        Value oldValue = HiddenAttributes.CHANGE_SENTINEL_VALUE;
        // Compared against the original map so the old identifier value is the one before any
        // iteration changed it.
        if (newKey.equals(identifierKey)) {
          oldValue = originalRecordMap.getValue(newKey);
        }
        Value[] oldValues = new Value[] { oldValue };
        map = HiddenAttributes.addChangedFields(map, newKeys, oldValues);
      } else{
        Optional<RecordMap> recordMapWithRelationshipMarkedOpt = StorageRecordMapChangeTrackingHelper.markRelationshipChangedIfShouldTrack(
            unwrappedIndex, originalRecordMap, map
        );
        if(recordMapWithRelationshipMarkedOpt.isPresent()) {
          map = recordMapWithRelationshipMarkedOpt.get();
        } else{
          map = StorageRecordMapChangeTrackingHelper.markOnlyImplicitlyCreatedRelationshipChanged(index, newKey, originalRecordMap, map);
          map = StorageRecordMapChangeTrackingHelper.markRelationshipChangedIfIndexIsRelatedRecordIdField(index, originalRecordMap, map);
        }
      }
    }

    return map;
  }

  /**
   * If the values list generated has more than one value in it, then it indicates that there was more than one RecordMap
   * that was selected based on the "transpose" nature of the indexing. This then needs to return a list assignValue
   * with duplicates.
   */
  @Override
  protected Value getModifiedAssignValueBasedOnResultsSum(Value assignValue, int resultsSum) {
    // For example, resultsSum 3 with "x" or ["x"] gives ["x","x","x"], typed as a list of the
    // scalar type. A list of two or more values, or resultsSum of 1 or less, is returned
    // unchanged.
    Type assignValueType = assignValue.getType();
    boolean isSingleAssignValue = true;
    Object assignValueObject = null;
    Type scalarAssignValueType;
    if (assignValueType.isListType()) {
      Object[] assignValueList = (Object[]) assignValue.getValue();
      isSingleAssignValue = assignValueList.length == 1;
      assignValueObject = isSingleAssignValue ? assignValueList[0] : null;
      scalarAssignValueType = assignValueType.typeOf();
    } else {
      assignValueObject = assignValue.getValue();
      scalarAssignValueType = assignValueType;
    }

    if (resultsSum > 1 && isSingleAssignValue) {
      // nCopies repeats the same object; for a one-element list that object is its single element.
      Object[] enlistedAssignValue = Collections.nCopies(resultsSum, assignValueObject).toArray();
      return scalarAssignValueType.listOf().valueOf(enlistedAssignValue);
    }
    return assignValue;
  }

  /**
   * Validates the value and idx, throwing if the value is null or empty or the first index is null.
   *
   * {@inheritDoc}
   */
  @Override
  protected Value getCurrentIndex(Value<RecordMap[]> value, Value[] idx, Session session, StorageCommonMap.MapOperationType operationType) {
    // isNull is checked first so getValue() is not dereferenced on a null value.
    boolean isZeroLengthRecordValue = (value.isNull() || value.getValue().length == 0);
    if (isZeroLengthRecordValue) {
      throw new OperationNullException(ErrorCode.INVALID_OPERATION_EMPTY_VALUE,
          operationType.getOperationDescription(),
          value.getType().getTypeName());
    }
    // Unwrapped before the null check so a Variant holding null is treated as a null index.
    Value currentIndex = devariantIndex(idx[0], session);
    if (currentIndex.isNull()) {
      throw new OperationNullException(ErrorCode.INVALID_OPERATION_NULL_INDEX,
          operationType.getOperationDescription(),
          value.getType().getTypeName());
    }
    return currentIndex;
  }

  @Override
  protected Value getIndexValue(Object index) {
    // Any index other than a field or relationship yields a null value.
    if (index instanceof RecordField) {
      return Type.RECORD_FIELD.valueOf((RecordField) index);
    } else if (index instanceof RecordRelationshipReference) {
      return Type.RECORD_RELATIONSHIP.valueOf((RecordRelationshipReference) index);
    }
    return Type.NULL.nullValue();
  }

  @Override
  protected RuntimeException getInvalidIndexException(Value<RecordMap[]> value, Value currentIndex, Session session,
      StorageCommonMap.MapOperationType mapOperationType) {
    String typeName = getListTypeName(value, session);
    return new ExpressionRuntimeException(ErrorCode.RECORD_MAP_INVALID_INDEX_VALUE, new Object[]{typeName});
  }

  @Override
  protected String getTypeDisplayName(Value<RecordMap[]> value, Session session, boolean isScalar) {
    TypenameForDisplay typenameForDisplay = new TypenameForDisplay(Type::getType);
    // The scalar name uses the element type, e.g. RecordMap instead of its list type.
    Type type = isScalar ? value.getType().typeOf() : value.getType();
    return typenameForDisplay.typeToString(type.getTypeId().longValue(), session.getLocale());
  }

  /**
   * Delegates to the storage's getKeyAndRemainingIndicesForRecordMapIndex method that processes record map indices.
   */
  @Override
  protected AbstractMap.SimpleEntry<String, Value[]> getKeyAndRemainingIndices(com.torneno.core.data.RecordMap recordMap, Object index, Value[] remainingIndices,
      Session session) {

    String recordTypeUuid = recordMap.getRecordTypeUuid();

    // Assumes index implements IndexOfRecordMap; any other index fails the cast.
    return getComponentStorage().getKeyAndRemainingIndicesForRecordMapIndex((IndexOfRecordMap) index, remainingIndices, recordTypeUuid, recordMap,
        session);
  }

  @Override
  protected void throwErrorDueToNestedValueBeingNull(Object index, Value[] remainingIndices, String key) {
    throw new OperationNullException(ErrorCode.INVALID_MAP_OPERATION_BROKEN_INDEX_CHAIN,
        getComponentStorage().errorMsgTypeName,
        key);
  }

  /**
   * Given a list Value and a list of indices, delete the indices from each map of the list, and return a new Value. The list of
   * indices is wrapped as Variants before deleting from each map.
   */
  @Override
  protected Value deleteValueAtListIndex(Value<RecordMap[]> value, List<Object> listIndex, Session session) {
    RecordMap[] valueArray = value.getValue();

    final RecordMap[] updatedImmutableDictArray = new RecordMap[valueArray.length];
    for (int i = 0; i < valueArray.length; i++) {
      // A null row stops the delete; the error reports its 1-based position.
      if (valueArray[i] == null) {
        throw new OperationNullException(ErrorCode.INVALID_MAP_ARRAY_OPERATION_INDEX_NULL_VALUE, StorageCommonMap.MapOperationType.DELETE.getOperationDescription(),
            getListTypeName(value, session), i + 1, getScalarTypeName(value, session));
      }
      final List<Variant> variantListIndex = getAsVariantList(listIndex);
      // The indices are wrapped as a single list-of-Variant index so each map deletes all of them
      // in one call.
      Value[] index = new Value[] { Type.LIST_OF_VARIANT.valueOf(variantListIndex.toArray(new Variant[0])) };
      Value<RecordMap> scalarValue = value.getType().typeOf().valueOf(valueArray[i]);
      updatedImmutableDictArray[i] = (RecordMap) getComponentStorage().doDelete(scalarValue, index, session).getValue();
    }

    return value.getType().valueOf(updatedImmutableDictArray);
  }

  /**
   * Given a list of index objects, return a list of variants
   */
  private List<Variant> getAsVariantList(Collection<Object> listIndex) {
    // Entries that are not Variants must implement IndexOfRecordMap, or the cast fails.
    return listIndex.stream()
        .map(
            index -> index instanceof Variant ? (Variant) index
                : new Variant(((IndexOfRecordMap) index).getAsValue())).collect(Collectors.toList());
  }

  @Override
  protected String getIndexDisplayName(Object index) {
    // Assumes a RecordField index; other index kinds fail the cast.
    return ((RecordField) index).getFieldName();
  }

  /**
   * After we delete using super.doDelete_scalarIndex, if the index has a recordMapKey, we remove it from the changed fields of each
   * row; otherwise we mark relationship changes for a related record id field index.
   */
  @Override
  protected Value doDelete_scalarIndex(Value<RecordMap[]> value, Object index, Value[] remainingIndices, Session session) {
    Value<RecordMap[]> postDeleteRecordMaps = super.doDelete_scalarIndex(value, index, remainingIndices, session);
    RecordMap[] recordMaps = postDeleteRecordMaps.getValue();
    // When the index maps to a record map key, that key's changed-field marker is removed from
    // every row, and relationship marking is skipped.
    Optional<String> recordMapKey = HiddenAttributes.getRecordMapKeyFromIndex(index);
    if(recordMapKey.isPresent()){
      RecordMap[] recordMapsWithChangesMarked = new RecordMap[recordMaps.length];
      for(int i = 0; i< recordMaps.length; i++){
        RecordMap recordMap = recordMaps[i];
        RecordMap recordMapWithChangesMarked = HiddenAttributes.removeChangedFields(recordMap, new String[] {recordMapKey.get()});
        recordMapsWithChangesMarked[i] = recordMapWithChangesMarked;
      }
      return value.getType().valueOf(recordMapsWithChangesMarked);
    }

    // Old and post-delete rows are paired by position, which assumes the delete keeps row count
    // and order.
    RecordMap[] oldRecordMaps = value.getValue();
    RecordMap[] recordMapsWithChangesMarked = new RecordMap[recordMaps.length];

    for(int i = 0; i< recordMaps.length; i++){
      RecordMap recordMap = recordMaps[i];
      RecordMap oldRecordMap = oldRecordMaps[i];
      RecordMap recordMapWithChangesMarked = StorageRecordMapChangeTrackingHelper.markRelationshipChangedIfIndexIsRelatedRecordIdField(
          index, oldRecordMap, recordMap
      );
      recordMapsWithChangesMarked[i] = recordMapWithChangesMarked;
    }
    return value.getType().valueOf(recordMapsWithChangesMarked);
  }
}
