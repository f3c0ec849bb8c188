/*
 * Updates and deletes entries across an array of immutable maps, applying one index chain to every
 * map in the array and rebuilding the array from the results. doUpdate and doDelete consume the
 * first index and dispatch on its kind: numbers take the positional paths, a single key takes the
 * scalar-key path, and a key list takes the list-key path. When a numeric index follows a key, the
 * key is written back into the chain and the positional path runs first. Scalar-key updates select
 * what each map currently holds for the chain, then cut a flat assign value into per-map slices of
 * matching size. Subclasses supply the per-map storage, index resolution, key/value conversion and
 * error construction.
 */
package com.torneno.core.expr.portable.storage;

import static com.torneno.suiteapi.common.exceptions.ErrorCode.INVALID_MAP_ARRAY_OPERATION_INDEX_NULL_VALUE;
import static com.torneno.suiteapi.common.exceptions.ErrorCode.INVALID_MAP_OPERATION_BROKEN_INDEX_CHAIN_DUE_TO_NESTED_PROPERTY;
import static com.torneno.suiteapi.common.exceptions.ErrorCode.INVALID_OPERATION_EMPTY_VALUE;
import static com.torneno.suiteapi.common.exceptions.ErrorCode.INVALID_OPERATION_NULL_INDEX;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.IndexOfRecordMap;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.UpdateMode;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.fn.vector.Flatten;
import com.torneno.core.expr.portable.Condense;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.portable.storage.Storage.FallbackToDefault;
import com.torneno.core.expr.portable.storage.StorageCommonMap.MapOperationType;
import com.torneno.core.expr.tree.Select;
import com.torneno.core.util.PortableArrayUtils;
import com.torneno.exceptions.OperationNullException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.util.AbstractMap;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

// T is the component type, must be an object of ImmutableDictionary
abstract class StorageCommonMapArray<T extends ImmutableDictionary> extends StorageFieldAddressableArray<T> {

  private static final long serialVersionUID = 1L;

  /**
   * Display name for one map in this array; only getTypeDisplayName reads it, for error messages.
   */
  private final String errorMsgScalarTypeName;

  /**
   * Display name for the whole map array, returned by getListTypeName and used in every error
   * message built here.
   */
  private final String errorMsgListTypeName;

  protected StorageCommonMapArray(String errorMsgScalarTypeName, String errorMsgListTypeName) {
    this.errorMsgScalarTypeName = errorMsgScalarTypeName;
    this.errorMsgListTypeName = errorMsgListTypeName;
  }

  /**
   * Per-map storage; array allocation, empty-map creation, key and value computation and
   * index-type checks are all delegated to it.
   */
  @Override
  public abstract StorageCommonMap<T> getComponentStorage();

  @Override
  public long getMemoryWeight(T[] storageValue) {
    // A null or empty array weighs 0; otherwise the result is the sum of the component storage's
    // weight for each element, with null elements passed through unchanged.
    if (storageValue == null || storageValue.length == 0) {
      return 0;
    }
    StorageAtom componentStorage = getComponentStorage();
    long weight = 0;
    for (T storageValueItem : storageValue) {
      weight += componentStorage.getMemoryWeight(storageValueItem);
    }
    return weight;
  }

  /**
   * Null array is checked before null index; in each case a non-null default value is first handed
   * to FallbackToDefault.signalIfNotNull, which may replace the error thrown after it.
   */
  protected void validateDoSelect(Value<T[]> value, Value indexValue, Value defaultValue, Session session) {
    if (value.isNull()) {
      FallbackToDefault.signalIfNotNull(defaultValue);
      throw new OperationNullException(
          INVALID_OPERATION_EMPTY_VALUE,
          MapOperationType.INDEX.getOperationDescription(),
          getListTypeName(value, session));
    }
    if (indexValue.isNull()) {
      FallbackToDefault.signalIfNotNull(defaultValue);
      throw new OperationNullException(
          INVALID_OPERATION_NULL_INDEX,
          MapOperationType.INDEX.getOperationDescription(),
          getListTypeName(value, session));
    }
  }

  @Override
  protected Value doUpdate(Value<T[]> value, Value[] indices, Value assignValue, UpdateMode updateMode, Session session)
        throws InvalidTypeException {
    // With no indices the assign value replaces the whole array; if both the array and the assign
    // value are empty, the array is returned unchanged.
    if (indices.length == 0) {
      return assignValue;
    }
    if (value.getLength() == 0 && assignValue.getLength() == 0) {
      return value;
    }
    // Null maps become empty maps here, and an empty array becomes one empty map, so the update
    // always has a map to write into.
    Value<T[]> validatedValue = validateMaps(value);
    Value currentIndex = getCurrentIndex(validatedValue, indices, session, MapOperationType.UPDATE);
    // Drops the index just resolved, e.g. a chain [users, 2] leaves [2] for the chosen branch.
    indices = PortableArrayUtils.removeAtIndexInto(indices, 0, new Value[indices.length - 1]);
    Object currentIndexStorageValue = currentIndex.getValue();
    // The numeric test runs before the key tests so numbers always take the positional path; a
    // Variant[] storage value is kept out of it and left to the key and key-list checks.
    if ((currentIndexStorageValue instanceof Number)
        || ((currentIndexStorageValue instanceof Number[]) && !(currentIndexStorageValue instanceof Variant[]))) {
      return updateNumberIndex(validatedValue, currentIndexStorageValue, indices, assignValue, updateMode, session);
    } else if (getComponentStorage().isValidIndexType(currentIndex)) {
      Object index = currentIndex.getValue();
      return update_scalarIndex(validatedValue, index, indices, assignValue, updateMode, session);
    } else if (getComponentStorage().isValidIndexListType(currentIndex)) {
      Object[] listIndex = (Object[]) currentIndex.getValue();
      return update_listIndex(validatedValue, listIndex, indices, assignValue, updateMode, session);
    } else {
      throw getInvalidIndexException(value, currentIndex, session, MapOperationType.UPDATE);
    }
  }

  /*
   * If a map in a map array is null, it treats it as an empty map so update can go through.
   */
  private Value<T[]> validateMaps(Value<T[]> value) {
    T[] maps = value.getValue();
    // The new array always has at least one slot, since the empty case gets a single empty map.
    T[] validatedMaps = getComponentStorage().newArray(maps.length == 0 ? 1 : maps.length);
    Type<T[]> mapListType = value.getType();
    // If initial values are empty, initialize array with empty map
    if (maps.length == 0) {
      // The empty map is built from the element type of the list type, so it matches the other
      // maps.
      validatedMaps[0] = (T) getComponentStorage().createEmptyImmutableMap(mapListType.typeOf()).getValue();
    } else {
      for (int i = 0; i < maps.length; i++) {
        if (maps[i] == null) {
          validatedMaps[i] = (T) getComponentStorage().createEmptyImmutableMap(mapListType.typeOf()).getValue();
        } else {
          validatedMaps[i] = maps[i];
        }
      }
    }
    // A new value with the same list type is returned; the input array is read, not written.
    return mapListType.valueOf(validatedMaps);
  }

  /**
   * doUpdate removes indices[0] right after this call, so the result must describe the first index
   * of the chain.
   */
  protected abstract Value getCurrentIndex(Value<T[]> value, Value[] indices, Session session, MapOperationType operationType);

  protected Value update_listIndex(Value<T[]> value, Object[] listIndex, Value[] remainingIndices, Value assignValue, UpdateMode updateMode, Session session) {
    // A further index must pick positions in the key list, which update_integerIndex turns into a
    // narrower key or key list.
    if (remainingIndices.length != 0) {
      if (remainingIndices[0] == null) {
        throw new OperationNullException(
            INVALID_OPERATION_NULL_INDEX,
            MapOperationType.UPDATE.getOperationDescription(),
            getListTypeName(value, session));
      }
      return update_integerIndex(value, listIndex, remainingIndices, assignValue, updateMode, session);
    } // if the number of indices equal one it means that each map must have multiple values
    int indexLength = listIndex.length;
    // With no further index, every map gets one value per key, so the assign value must be a list
    // with exactly as many items as keys.
    if (!assignValue.getType().isListType()) {
      throw new ExpressionRuntimeException(
          ErrorCode.INVALID_MAP_ARRAY_UPDATE_LIST_INDEXING_SCALAR_VALUE,
          getListTypeName(value, session),
          indexLength);
    }
    // The same list goes to every map rather than being split across maps: keys [a, b] with [1, 2]
    // sets a=1 and b=2 in each map.
    Object[] assignValueArray = (Object[]) assignValue.getValue();
    if (assignValueArray.length != indexLength) {
      throw new ExpressionRuntimeException(
          ErrorCode.INVALID_MAP_ARRAY_UPDATE_LIST_INDEXING_NOT_BIJECTIVE,
          getListTypeName(value, session),
          indexLength,
          assignValueArray.length,
          indexLength);
    }
    T[] maps = value.getValue();
    T[] updatedMaps = getComponentStorage().newArray(maps.length);
    for (int i = 0; i < maps.length; i++) {
      T map = maps[i];
      // The map position in the error is 1-based, hence i + 1.
      if (map == null) {
        throw new OperationNullException(
            ErrorCode.INVALID_MAP_ARRAY_OPERATION_INDEX_NULL_VALUE,
            MapOperationType.UPDATE.getOperationDescription(),
            getListTypeName(value, session),
            i + 1,
            getScalarTypeName(value, session));
      }
      // Each map gets a freshly converted value array built from the same assign value.
      updatedMaps[i] = getUpdatedMapAtListIndex(map, listIndex, convertToValueArray(assignValue), updateMode, session);
    }
    return value.getType().valueOf(updatedMaps);
  }

  /**
   * Wraps each raw list element with the list's element type and keeps its runtime value, so
   * values can be handed over one key at a time.
   */
  private Value[] convertToValueArray(Value assignValue) {
    Object[] assignObjectArray = (Object[]) assignValue.getValue();
    Type assignValueItemType = assignValue.getType().typeOf();
    Value[] assignValueArray = new Value[assignObjectArray.length];
    for (int i = 0; i < assignValueArray.length; i++) {
      assignValueArray[i] = assignValueItemType.valueOf(assignObjectArray[i]).getRuntimeValue();
    }
    return assignValueArray;
  }

  private Value update_integerIndex(Value<T[]> value, Object[] listIndex, Value[] remainingIndices, Value assignValue, UpdateMode updateMode, Session session) {
    // The next index picks 1-based positions in the key list: with keys [a, b, c], index 2 gives
    // key b and goes to the scalar path, while [1, 3] gives [a, c] and goes back to the list path.
    Object currentIndex = devariantIndex(remainingIndices[0], session).getValue();
    Value[] newRemainingIndices = PortableArrayUtils.removeAtIndexInto(remainingIndices, 0, new Value[remainingIndices.length - 1]);
    if (currentIndex instanceof Number) { // extract a single value
      Object newIndex;
      try {
        // Subtracting 1 makes the position 0-based; a position of 0 or above the key count lands
        // in the catch and is reported with the key count.
        newIndex = listIndex[((Integer) currentIndex).intValue() - 1];
      } catch (ArrayIndexOutOfBoundsException e) {
        throw new ExpressionRuntimeException(ErrorCode.INVALID_INDEX_OUT_OF_BOUNDS, currentIndex, listIndex.length);
      }
      return update_scalarIndex(value, newIndex, newRemainingIndices, assignValue, updateMode, session);
    } else if (currentIndex instanceof Number[]) { // extract multiple values
      Number[] currentIndices = (Number[]) currentIndex;
      Object[] newListIndex = new Object[currentIndices.length];
      for (int i = 0; i < currentIndices.length; i++) {
        Number n = currentIndices[i];
        try {
          newListIndex[i] = listIndex[n.intValue() - 1];
        } catch (ArrayIndexOutOfBoundsException e) {
          throw new ExpressionRuntimeException(ErrorCode.INVALID_INDEX_OUT_OF_BOUNDS, n, listIndex.length);
        }
      }
      // The narrowed key list goes back through update_listIndex, so the rest of the chain is
      // handled the same way again.
      return update_listIndex(value, newListIndex, newRemainingIndices, assignValue, updateMode, session);
    } else {
      // Any index that is neither a number nor a number array cannot pick from a key list.
      throw new ExpressionRuntimeException(
          ErrorCode.INVALID_MAP_ARRAY_OPERATION_INDEX_TYPE,
          MapOperationType.UPDATE.getOperationDescription(),
          getListTypeName(value, session),
          listIndex.length);
    }
  }

  /**
   * Each key is resolved by the component storage with no further indices, then validated against
   * the map; all keys are written in one setAll call and the map it returns is the result.
   */
  protected T getUpdatedMapAtListIndex(T map, Object[] listIndex, Value[] assignValueArray, UpdateMode updateMode, Session session) {
    int indexLength = listIndex.length;
    String[] keys = new String[indexLength];
    Value[] values = new Value[indexLength];
    for (int j = 0; j < indexLength; j++) {
      AbstractMap.SimpleEntry<String, Value> updatedKeyValue = getComponentStorage().getSingleUpdatedKeyValue(map, listIndex[j], false, new Value[0], assignValueArray[j], updateMode, session);
      keys[j] = updatedKeyValue.getKey();
      values[j] = getComponentStorage().getValidValueForUpdate(map, listIndex[j], false, updatedKeyValue, session);
    }
    return (T) map.setAll(keys, values);
  }

  protected Value update_scalarIndex(Value<T[]> value, Object index, Value[] remainingIndices, Value assignValue, UpdateMode updateMode, Session session) {
    // When a numeric index follows a key that is not an IndexOfRecordMap, the position is applied
    // first: the key replaces remainingIndices[0] and the number goes to updateNumberIndex, e.g.
    // [name, 2] becomes position 2 followed by [name]. This writes into the caller's array.
    if (remainingIndices.length != 0) {
      if (remainingIndices[0] == null) {
        throw new OperationNullException(INVALID_OPERATION_NULL_INDEX,
            MapOperationType.UPDATE.getOperationDescription(),
            getListTypeName(value, session));
      }
      Object currentIndex = devariantIndex(remainingIndices[0], session).getValue();
      if (!(index instanceof IndexOfRecordMap) && (currentIndex instanceof Number || currentIndex instanceof Number[])) {
        remainingIndices[0] = getIndexValue(index);
        return updateNumberIndex(value, currentIndex, remainingIndices, assignValue, updateMode, session);
      }
    }
    T[] maps = value.getValue();
    T[] updatedMaps = getComponentStorage().newArray(maps.length);
    // Each map gets its own slice of the assign value, sized by what the chain currently selects
    // in that map.
    Value[] assignValueArray = getAssignValueArray(value, index, remainingIndices, assignValue, session);
    for (int i = 0; i < maps.length; i++) {
      try {
        updatedMaps[i] = getUpdatedMapAtIndex(maps[i], index, assignValueArray[i], remainingIndices, updateMode, session);
      } catch (OperationNullException | NullPointerException | IllegalArgumentException e) {
        throw new ExpressionRuntimeException(ErrorCode.MAP_ARRAY_UPDATE_ERROR, getListTypeName(value, session), i + 1, e.getMessage());
      }
    }
    return value.getType().valueOf(updatedMaps);
  }

  private Value[] getAssignValueArray(Value<T[]> value, Object index, Value[] remainingIndices, Value initialAssignValue, Session session) {
    // Each map's current selection is counted: list results are flattened and counted by element,
    // and a scalar counts as 1.
    Value[] results = getSelectedOfEachMap(value, index, remainingIndices, session);
    int mapCount = value.getValue().length;
    int[] eachResultCount = new int[mapCount];
    int resultsSum = 0;
    for (int i = 0; i < mapCount; i++) {
      if (results[i].getType().isListType()) {
        Value flattenedResults = Flatten.flatten(session, results[i]);
        eachResultCount[i] = ((Object[]) flattenedResults.getValue()).length;
      } else {
        eachResultCount[i] = 1;
      }
      resultsSum += eachResultCount[i];
    }
    // Hook that lets a subclass reshape the assign value from the total count before the length
    // check; the base version returns it unchanged.
    Value assignValue = getModifiedAssignValueBasedOnResultsSum(initialAssignValue, resultsSum);
    Object assignValueObject = assignValue.getValue();
    Type assignValueType = assignValue.getType();
    Boolean assignValuesIsList = assignValueType.isListType();
    // A scalar assign value counts as one element, so it only fits when the chain selects exactly
    // one value across all maps.
    Object[] assignValueObjects = assignValuesIsList ? (Object[]) assignValueObject : new Object[]{assignValueObject};
    int assignValueLength = assignValueObjects.length;
    // A list of the wrong length and a scalar that does not fit are reported under different error
    // codes.
    if (assignValueLength != resultsSum) {
      if (assignValuesIsList) {
        throw new ExpressionRuntimeException(ErrorCode.INVALID_MAP_UPDATE_VALUE_ASSIGN_VALUE_MISMATCH,
            getListTypeName(value, session), assignValueLength, resultsSum);
      }
      throw new ExpressionRuntimeException(ErrorCode.INVALID_MAP_ARRAY_UPDATE_SCALAR_VALUE, getListTypeName(value, session), resultsSum);
    }
    int startIndex = 0;
    Value[] assignValueOfEachMap = new Value[mapCount];
    // Slices are consecutive: counts 2, 1, 0 with [x, y, z] give [0,2) for [x, y], [2,3) for z and
    // an empty slice for the third map.
    for (int i = 0; i < mapCount; i++) {
      int endIndex = startIndex + eachResultCount[i];
      // The type of the map's current selection decides whether its slice is returned as a scalar
      // or a list, and supplies the default for an empty slice.
      Type defaultType = results[i].getType();
      assignValueOfEachMap[i] = getAssignValueFromAssignValueObjects(assignValueObjects, assignValueType, defaultType, eachResultCount[i], startIndex, endIndex, session);
      startIndex = endIndex;
    }
    return assignValueOfEachMap;
  }

  protected Value getModifiedAssignValueBasedOnResultsSum(Value assignValue, int resultsSum) {
    return assignValue;
  }

  // Select is selecting the values using current index and remaining indices
  private Value[] getSelectedOfEachMap(Value<T[]> value, Object index, Value[] remainingIndices, Session session) {
    T[] maps = value.getValue();
    Type<T> mapScalarType = value.getType().typeOf();
    // The resolved key is turned back into an index value and placed in front, so select sees the
    // full chain, e.g. key a with [2] becomes [a, 2].
    Value[] allCurrentIndices = Stream.concat(Stream.of(getIndexValue(index)), Arrays.stream(remainingIndices))
        .toArray(Value[]::new);
    Value[] results = new Value[maps.length];
    for (int i = 0; i < maps.length; i++) {
      T map = maps[i];
      // Null maps are rejected here, and their 1-based position is reported.
      if (map == null) {
        throw new OperationNullException(
            ErrorCode.INVALID_MAP_ARRAY_OPERATION_INDEX_NULL_VALUE,
            MapOperationType.UPDATE.getOperationDescription(),
            getListTypeName(value, session),
            i + 1,
            getScalarTypeName(value, session));
      }
      // Each map is wrapped as a single-map value so the regular select logic yields exactly what
      // the update will overwrite.
      results[i] = mapScalarType.valueOf(map)
          .select(Select.indicesFrom_synthetic(allCurrentIndices), session);
    }
    return results;
  }

  // Builds the assign value for a single map from the slice [startIndex, endIndex) of the assign values
  private static Value getAssignValueFromAssignValueObjects(Object[] assignValueObjects, Type assignValueType, Type defaultType, int resultCount, int startIndex, int endIndex, Session session) {
    // When nothing is selected, the map gets the default of its selection type.
    if (resultCount == 0){
      return defaultType.getDefault();
    }
    if (resultCount == 1) {
      // A single element is wrapped with the list's element type; if the selection was a list it
      // is condensed into a one-element list.
      Value singleAssignValue = assignValueType.typeOf().valueOf(assignValueObjects[startIndex]).getRuntimeValue();
      if (!defaultType.isListType()) {
        return singleAssignValue;
      }
      return Condense.condenseList(new Value[]{singleAssignValue}, session);
    }
    // Variant[] elements are already values, so their runtime values are condensed into a list
    // that can hold mixed item types.
    if (assignValueObjects instanceof Variant[]) { // this is to handle the different list types
      Value[] tempResults = new Value[resultCount];
      for (int j = 0; j < endIndex - startIndex; j++) {
        tempResults[j] = ((Value) assignValueObjects[j + startIndex]).getRuntimeValue();
      }
      return Condense.condenseList(tempResults, session);
    } else {
      // endIndex - startIndex always equals resultCount, so the copy fills tempResults exactly.
      Object[] tempResults = new Object[resultCount];
      System.arraycopy(assignValueObjects, startIndex, tempResults, 0, endIndex - startIndex);
      return assignValueType.valueOf(tempResults);
    }
  }

  /**
   * The component storage computes the key and new value using the rest of the chain, validates
   * the value against the map, and the map returned by set is the result.
   */
  protected T getUpdatedMapAtIndex(T map, Object index, Value assignValue, Value[] remainingIndices, UpdateMode updateMode, Session session) {
    StorageCommonMap<T> storage = getComponentStorage();
    AbstractMap.SimpleEntry<String, Value> keyValue = storage.getSingleUpdatedKeyValue(map, index, false, remainingIndices, assignValue, updateMode, session);
    Value validatedNewValue = getComponentStorage().getValidValueForUpdate(map, index, false, keyValue, session);
    return (T) map.set(keyValue.getKey(), validatedNewValue);
  }

  @Override
  protected Value<T[]> doDelete(Value<T[]> value, Value[] indices, Session session) {
    // Unlike update, key types are tested before numbers here, so a value that is both a valid key
    // and numeric is deleted as a key.
    Value currentIndex = devariantIndex(indices[0], session);
    Value[] remainingIndices = PortableArrayUtils.removeAtIndexInto(indices, 0, new Value[indices.length - 1]);
    if (getComponentStorage().isValidIndexType(currentIndex)) {
      return doDelete_scalarIndex(value, currentIndex.getValue(), remainingIndices, session);
    } else if (getComponentStorage().isValidIndexListType(currentIndex)) {
      // Arrays.asList gives a fixed-size list view of the key array, which is only read by the
      // paths below.
      List<Object> listIndex = Arrays.asList((Object[]) currentIndex.getValue());
      return doDelete_listIndex(value, listIndex, remainingIndices, session);
    } else {
      Object currentIndexStorageValue = currentIndex.getValue();
      if ((currentIndexStorageValue instanceof Number)
          || ((currentIndexStorageValue instanceof Number[]) && !(currentIndexStorageValue instanceof Variant[]))) {
        return doDelete_NumericalIndex(value, currentIndex, remainingIndices, session);
      } else {
        throw getInvalidIndexException(value, currentIndex, session, MapOperationType.DELETE);
      }
    }
  }

  /* Convert from an index like .users-1-manager to key users and indices 1-manager.  */
  protected abstract SimpleEntry<String, Value[]> getKeyAndRemainingIndices(T map, Object index, Value[] remainingIndices, Session session);

  private Value doDelete_listIndex(Value<T[]> value, List<Object> listIndex, Value[] remainingIndices, Session session) {
    // A further index narrows the key list by position before anything is deleted.
    if (remainingIndices.length != 0) {
      Value nextIndex = remainingIndices[0];
      if (nextIndex == null) {
        throw new OperationNullException(INVALID_OPERATION_NULL_INDEX, MapOperationType.DELETE.getOperationDescription(), getListTypeName(value, session));
      }
      Object nextIndexStorageValue = devariantIndex(remainingIndices[0], session).getValue();
      Value[] newRemainingIndices = new Value[remainingIndices.length - 1];
      newRemainingIndices = PortableArrayUtils.removeAtIndexInto(remainingIndices, 0, newRemainingIndices);
      return doDelete_simplifyListIndex(value, listIndex, nextIndexStorageValue, newRemainingIndices, session);
    }
    // no remaining indices so we can remove the value at the current indices from all values
    return deleteValueAtListIndex(value, listIndex, session);
  }

  /**
   * Called when a key list ends the chain; the subclass removes those keys from every map.
   */
  protected abstract Value deleteValueAtListIndex(Value<T[]> value, List<Object> listIndex, Session session);

  private Value doDelete_simplifyListIndex(Value<T[]> value, List<Object> listIndex, Object currentIndex, Value[] remainingIndices, Session session) {
    // Same 1-based narrowing as in update_integerIndex, using List.get and reporting the list size
    // when a position is out of range.
    if (currentIndex instanceof Number) { // extract a single value
      Object newIndex;
      try {
        newIndex = listIndex.get(((Integer) currentIndex).intValue() - 1);
      } catch (IndexOutOfBoundsException e) {
        throw new ExpressionRuntimeException(ErrorCode.INVALID_INDEX_OUT_OF_BOUNDS, currentIndex, listIndex.size());
      }
      return doDelete_scalarIndex(value, newIndex, remainingIndices, session);
    } else if (currentIndex instanceof Number[]) { // extract multiple values
      Number[] currentIndices = (Number[]) currentIndex;
      List<Object> newListIndex = new ArrayList<Object>(currentIndices.length);
      for (Number n : currentIndices) {
        try {
          newListIndex.add(listIndex.get(n.intValue() - 1));
        } catch (IndexOutOfBoundsException e) {
          throw new ExpressionRuntimeException(ErrorCode.INVALID_INDEX_OUT_OF_BOUNDS, n, listIndex.size());
        }
      }
      return doDelete_listIndex(value, newListIndex, remainingIndices, session);
    } else {
      throw new ExpressionRuntimeException(ErrorCode.INVALID_MAP_ARRAY_OPERATION_INDEX_TYPE,
          MapOperationType.DELETE.getOperationDescription(),
          getListTypeName(value, session),
          listIndex.size());
    }
  }

  protected Value doDelete_scalarIndex(Value<T[]> value, Object index, Value[] remainingIndices, Session session) {
    // A numeric next index is applied by position first: the key takes its slot in
    // remainingIndices, and doDeleteAt gets the original index value with its extracted form.
    if (remainingIndices.length != 0) {
      Value currentIndex = remainingIndices[0];
      if (currentIndex == null) {
        throw new OperationNullException(INVALID_OPERATION_NULL_INDEX, MapOperationType.DELETE.getOperationDescription(), getListTypeName(value, session));
      }
      Object currentIndexStorageValue = devariantIndex(remainingIndices[0], session).getValue();
      if (currentIndexStorageValue instanceof Number || currentIndexStorageValue instanceof Number[]) {
        remainingIndices[0] = getIndexValue(index);
        ExtractedIndex extractedIndex = ExtractedIndex.extract(currentIndexStorageValue);
        return doDeleteAt(value.getType(), value.getValue(), currentIndex, extractedIndex, remainingIndices, session);
      }
    }
    // A null or empty array is returned rewrapped in its own type, with nothing deleted.
    T[] immutableMaps = value.getValue();
    T[] updatedImmutableMapArray = immutableMaps;
    if (immutableMaps != null && immutableMaps.length > 0) {
      updatedImmutableMapArray = getComponentStorage().newArray(immutableMaps.length);
      // The first map is checked on its own because the key and remaining chain are resolved from
      // it alone and then applied to every map.
      if (immutableMaps[0] == null) {
        throw new OperationNullException(INVALID_MAP_ARRAY_OPERATION_INDEX_NULL_VALUE,
            MapOperationType.DELETE.getOperationDescription(),
            getListTypeName(value, session),
            1,
            getScalarTypeName(value, session));
      }
      AbstractMap.SimpleEntry<String, Value[]> keyAndRemainingIndices = getKeyAndRemainingIndices(immutableMaps[0], index, remainingIndices, session);
      String key = keyAndRemainingIndices.getKey();
      Value[] allRemainingIndices = keyAndRemainingIndices.getValue();
      for (int i = 0; i < immutableMaps.length; i++) {
        if (immutableMaps[i] == null) {
          throw new OperationNullException(
              INVALID_MAP_ARRAY_OPERATION_INDEX_NULL_VALUE,
              MapOperationType.DELETE.getOperationDescription(),
              getListTypeName(value, session),
              i + 1,
              getScalarTypeName(value, session));
        }
        // For a nested chain the value under the key is deleted from and written back; a null
        // result means the chain broke inside that value, which is an error.
        if (allRemainingIndices.length != 0) {
          Value updatedValue = immutableMaps[i].getValue(key).delete(allRemainingIndices, session);
          if (updatedValue.isNull()) {
            throwErrorDueToNestedValueBeingNull(index, remainingIndices, key);
          }
          updatedImmutableMapArray[i] = (T) immutableMaps[i].set(key, updatedValue);
        } else {
            // With no nested chain the key is simply removed from each map.
            updatedImmutableMapArray[i] = (T) immutableMaps[i].delete(key);
        }
      }
    }
    return value.getType().valueOf(updatedImmutableMapArray);
  }

  protected void throwErrorDueToNestedValueBeingNull(Object index, Value[] remainingIndices, String key) {
    // The message names the display form of the index and of the first remaining index, or an
    // empty string when none remains.
    throw new OperationNullException(INVALID_MAP_OPERATION_BROKEN_INDEX_CHAIN_DUE_TO_NESTED_PROPERTY,
        getIndexDisplayName(index), remainingIndices.length == 0 ? "" : remainingIndices[0].toString());
  }

  /**
   * Turns a resolved key back into an index value, so it can be put back into a chain for select
   * or positional handling.
   */
  protected abstract Value getIndexValue(Object index);

  /**
   * Subclasses build the error for an index that fits none of the dispatch branches of the given
   * operation.
   */
  protected abstract RuntimeException getInvalidIndexException(Value<T[]> value, Value currentIndex, Session session, MapOperationType operationType);

  protected String getScalarTypeName(Value<T[]> value, Session session) {
    return getTypeDisplayName(value, session, true);
  }

  protected String getListTypeName(Value<T[]> value, Session session) {
    return getTypeDisplayName(value, session, false);
  }

  /**
   * The base version ignores value and session and returns one of the two constructor names;
   * overrides can derive a name from them.
   */
  protected String getTypeDisplayName(Value<T[]> value, Session session, boolean isScalar) {
    return isScalar ? this.errorMsgScalarTypeName : this.errorMsgListTypeName;
  }


  /**
   * Errors show an index through its toString by default; throwErrorDueToNestedValueBeingNull uses
   * this for the broken-chain message.
   */
  protected String getIndexDisplayName(Object index) {
    return index.toString();
  }
}
