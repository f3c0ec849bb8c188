/*
 * Provides the storage behaviour shared by map types backed by an immutable dictionary. It turns
 * engine parameters and typed-value maps into parallel key and value arrays. It applies
 * index-chained update and delete operations, each of which returns a new map value instead of
 * changing the old one. It also writes maps as JSON objects and lenses into stored keys through a
 * data protocol. Update and delete validate the first index, then take a single-key or key-list
 * path chosen by the index type, and hand any remaining indices to the value stored under that
 * key. Subclasses supply the accepted index types, key resolution, value validation, empty-map
 * creation and the error for an invalid index.
 */
package com.torneno.core.expr.portable.storage;

import com.torneno.core.data.AbstractAppianMap;
import com.torneno.core.data.CoreData;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AnnotationList;
import com.torneno.core.expr.Lex;
import com.torneno.core.expr.UpdateMode;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.portable.JsonContext;
import com.torneno.core.expr.portable.KeysOptimized;
import com.torneno.core.expr.portable.PortableTypedValue;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.portable.dataprotocol.DataProtocolKey;
import com.torneno.core.expr.portable.dataprotocol.DataProtocolRuntimeException;
import com.torneno.core.expr.portable.dataprotocol.KeyPrefs;
import com.torneno.core.expr.portable.dataprotocol.ReadDataProtocol;
import com.torneno.core.expr.portable.dataprotocol.WriteDataProtocol;
import com.torneno.core.expr.portable.storage.lens.Lens;
import com.torneno.core.expr.portable.storage.lens.LensLevel;
import com.torneno.core.expr.portable.storage.lens.LensLevelKey;
import com.torneno.core.expr.portable.storage.lens.LensLevelKeyVector;
import com.torneno.core.expr.tree.Select;
import com.torneno.core.util.PortableArrayUtils;
import com.torneno.exceptions.OperationNullException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.io.IOException;
import java.io.Writer;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public abstract class StorageCommonMap<T extends ImmutableDictionary>
    extends StorageFieldAddressable<T>
    implements ToJsonFields<T> {

	private static final long serialVersionUID = 1L;

  /**
   * Name substituted into error messages, such as the null-key message in
   * extractKeysAndValuesFromTypedValueMap, and returned by default from getTypeDisplayName.
   */
  protected final String errorMsgTypeName;

  /**
   * Parallel arrays in which values[i] belongs to keys[i]; the constructor stores the given arrays
   * as they are.
   */
  final protected static class KeysAndValues
  {
    final String[] keys;
    final Value[] values;
    public KeysAndValues(String[] keys, Value[] values)
    {
      this.keys = keys;
      this.values = values;
    }
  }

  protected StorageCommonMap(String errorMsgTypeName)
  {
    this.errorMsgTypeName = errorMsgTypeName;
  }

  @Override
  public boolean isFieldAddressable()
  {
    return true;
  }

  @Override
  public long getMemoryWeight(T storageValue)
  {
    // A null dictionary weighs zero; otherwise the dictionary reports its own weight.
    return storageValue == null ? 0 : storageValue.getMemoryWeight();
  }

  @Override
  public Map<PortableTypedValue,PortableTypedValue> toTypedValueStorage(@SuppressWarnings("rawtypes") Type<T> expectedType, Object storageValue)
  {
    if (storageValue == null)
      return null; //Also  covers case where storageValue is object of expectedType but null
    // Unchecked cast: a non-null argument must already be a dictionary of the storage type, or a
    // ClassCastException follows.
    T immutableDictionary = (T) storageValue;
    return immutableDictionary.toTypedValueStorage();
  }

  @Override
  public Object asParameter(@SuppressWarnings("rawtypes") Type expectedType, Object storageValue)
  {
    if (storageValue == null)
      return null;  //Also  covers case where storageValue is object of expectedType but null
    return ((CoreData) storageValue).asParameter();
  }

  /**
   * Keys may arrive as a String[], used directly, or as an Object[] converted element by element
   * with toString, keeping nulls; for example {1, "a", null} becomes {"1", "a", null}. Any other
   * form, including null, fails with an error that names the whole parameter object rather than
   * the keys element.
   */
  private String[] storageValueOfKeys(Type expectedType, Object object, Object keysObject)
  {
    final String[] keys;
    if (keysObject instanceof String[]) {
      keys = (String[]) keysObject;
    } else if (keysObject instanceof Object[]) {
      Object[] keysObjectArray = (Object[]) keysObject;
      int length = keysObjectArray.length;
      keys = new String[length];
      for (int i = 0; i < length; ++i)
      {
        Object key = keysObjectArray[i];
        keys[i] = key != null ? key.toString() : null;
      }
    } else {
      throw storageValueOfError(expectedType, object);
    }
    return keys;
  }

  /**
   * Values must arrive as an Object[]; each element is turned into a Value by
   * internalizeEntryValue, so one malformed entry rejects the whole map.
   */
  private Value[] storageValueOfValues(Type expectedType, Object object, Object mapDataValues)
  {
    if (!(mapDataValues instanceof Object[])) {
      throw storageValueOfError(expectedType, object);
    }
    Object [] values = (Object[]) mapDataValues;
    int length = values.length;
    Value[] internalizedValues = new Value[length];
    for (int i = 0; i < length; ++i)
    {
      internalizedValues[i] = internalizeEntryValue(values[i], expectedType, object);
    }
    return internalizedValues;
  }

  /**
   * The engine form is an Object[] of two to four elements, with the keys in element 0. Values
   * come from element 1 when there are exactly two elements and from element 2 otherwise, so with
   * three or four elements element 1 is not read here. For example {keys, x, values} takes its
   * values from index 2.
   */
  protected KeysAndValues extractKeysAndValuesFromEngineParameters(Type expectedType, Object mapAsEngineParameter)
  {
    if (!(mapAsEngineParameter instanceof Object[])) {
      throw storageValueOfError(expectedType, mapAsEngineParameter);
    }
    Object [] mapData = (Object[])mapAsEngineParameter;
    int mapDataLength = mapData.length;
    if (mapDataLength < 2 || mapDataLength > 4) {
      throw storageValueOfError(expectedType, mapAsEngineParameter);
    }
    String[] keys = storageValueOfKeys(expectedType, mapAsEngineParameter, mapData[0]);
    Value[] internalizedValues = storageValueOfValues(expectedType, mapAsEngineParameter, (mapDataLength == 2) ? mapData[1] : mapData[2]);
    return new KeysAndValues(keys, internalizedValues);
  }

  private Value internalizeEntryValue(Object entryValue, Type expectedType, Object object)
  {
    // Each entry is normalised to an object array first; a null result means the entry has no
    // value and maps to a null Value.
    Object[] valueAndType = com.torneno.core.data.Record.objectArrayOf(entryValue);
    if (valueAndType == null) {
      return null;
    } else {
      // A present entry must be the pair [rawValue, typeId] with a numeric type id; Type.getType
      // resolves the id and that type wraps the raw value.
      if (valueAndType.length != 2) {
        throw storageValueOfError(expectedType, object);
      }
      Object typeObject = valueAndType[1];
      if (!(typeObject instanceof Number)) {
          throw storageValueOfError(expectedType, object);
       } else {
        return Type.getType((Number)typeObject).valueOf(valueAndType[0]);
      }
    }
  }

  /**
   * Builds parallel arrays in the map's entry-set iteration order. The counter i advances only
   * after a key passes validation, so on return every slot is filled.
   */
  protected KeysAndValues extractKeysAndValuesFromTypedValueMap(Map<PortableTypedValue, PortableTypedValue> map)
  {
    int size = map.size();
    String[] keys = new String[size];
    Value[] values = new Value[size];
    int i = 0;
    // The wildcard key type lets plain String keys through even though the declared key type is
    // PortableTypedValue.
    for (Map.Entry<?, PortableTypedValue> entry : map.entrySet())
    {
      Object keyObject = entry.getKey();
      // Null keys fail with NullPointerException, while non-string keys, or typed keys whose
      // string conversion gives null, fail with ExpressionRuntimeException.
      if (keyObject == null)
        throw new NullPointerException(String.format("Cannot create a %s with null keys", errorMsgTypeName));
      String key;
      if (keyObject instanceof PortableTypedValue)
        key = (String) Type.STRING.fromTypedValueStorage(((PortableTypedValue) keyObject).getValue());
      else if (keyObject instanceof String)
        key = (String) keyObject;
      else
        key = null;
      if (key == null)
        throw new ExpressionRuntimeException(String.format("%s keys must be of type String", errorMsgTypeName));  //Illegal
      keys[i] = key;
      PortableTypedValue entryTypedValue = entry.getValue();
      // A null typed entry value is stored as a null Value and not rejected.
      values[i] = entryTypedValue != null ? Value.fromTypedValue(entryTypedValue) : null;
      ++i;
    }
    return new KeysAndValues(keys, values);
  }

  @Override
  public <PT> void insertPiecemeal(WriteDataProtocol writeDataProtocol,
  		KeyPrefs keyPrefs,
      DataProtocolKey key,
      Type<PT> type,
      Type castTo,
      PT storageValue,
      AnnotationList annotationList)
  {
    // Each piecemeal operation hands its arguments unchanged to the corresponding map-specific
    // piecemeal method.
    insertPiecemealMap(writeDataProtocol, keyPrefs, key, type, castTo, storageValue, annotationList);
  }

  @Override
  public <PT> void updatePiecemeal(WriteDataProtocol writeDataProtocol,
  		KeyPrefs keyPrefs,
      DataProtocolKey key,
      Type<PT> type,
      Type castTo,
      PT value,
      AnnotationList annotationList,
      Lex.Token operator,
      Session session)
  {
    updatePiecemealMap(writeDataProtocol, keyPrefs, key, type, castTo, value, annotationList, operator, session);
  }

  @Override
  public <PT> void deletePiecemeal(WriteDataProtocol writeDataProtocol,
  		KeyPrefs keyPrefs,
      DataProtocolKey key,
      Type<PT> type)
  {
    deletePiecemealMap(writeDataProtocol, keyPrefs, key, type);
  }

  @Override
  public <PT> Value selectPiecemealValue(ReadDataProtocol readDataProtocol,
  		KeyPrefs keyPrefs,
      DataProtocolKey key,
      Type<PT> type,
      Session session)
  {
    return selectPiecemealValueMap(readDataProtocol, keyPrefs, key, type, session);
  }

  @Override
  public T deepCopyOf(T object)
  {
    // Because map values are immutable and every mutation builds a new dictionary, the same
    // instance can safely be shared as its own copy.
    return object;
  }

  @Override
  public final boolean isImmutable()
  {
    return true;
  }

  @Override
  protected Value doInsert(Value<T> value, Value[] indices, Value assignValue, Session session)
  {
    // Inserting into a map is always rejected; the error carries the map's type name.
    throw new ExpressionRuntimeException(ErrorCode.INVALID_OPERATION_INSERT, new Object[] {value.getType().getTypeName()});
  }

  @Override
  protected Value doDelete(Value<T> value, Value[] indices, Session session) throws InvalidTypeException
  {
    // Deleting from a null map fails before the index is examined.
    if (value.isNull())
    {
      throw new OperationNullException(ErrorCode.INVALID_OPERATION_EMPTY_VALUE, MapOperationType.DELETE.getOperationDescription(), value.getType().getTypeName());
    }

    // The indices array must be non-empty, since element 0 is read here before the rest are split
    // off.
    Value currentIndex = validatedCurrentIndexFrom(value, indices, session, MapOperationType.DELETE);

    // Drops the first index into an array one element shorter; for example [a, b, c] leaves [b, c]
    // for the nested levels.
    Value[] remainingIndices = PortableArrayUtils.removeAtIndexInto(indices, 0, new Value[indices.length-1]);

    Type indexType = currentIndex.getType();
    // Marks sentinel indices, whether single or list, so the subclass resolves keys for them
    // differently.
    boolean isSentinelIndex = (Type.SENTINEL.equals(indexType) || Type.SENTINEL.listOf().equals(indexType));

    // A single index is accepted when its type is listed by getIndexTypes or is the sentinel type,
    // and a list index when its type is one of the list types or a sentinel list; anything else
    // gets the subclass's error.
    if(isValidIndexType(currentIndex) || Type.SENTINEL.equals(indexType))
     return delete_single(value, currentIndex.getValue(), isSentinelIndex, remainingIndices, session);
    else if(isValidIndexListType(currentIndex) || Type.SENTINEL.listOf().equals(indexType))
      return delete_list(value, (Object[]) currentIndex.getValue(), isSentinelIndex, remainingIndices, session);
    else
      throw getInvalidIndexException(value, currentIndex, session, MapOperationType.DELETE);
  }

  /**
   * Types accepted as a single key index; implemented by each concrete map storage.
   */
  protected abstract Set<Type> getIndexTypes();

  protected Set<Type> getIndexListTypes()
  {
    // Derives the list form of each single index type; it is recomputed on every call.
    return getIndexTypes().stream().map(Type::listOf).collect(Collectors.toSet());
  }

  /**
   * The subclass resolves the key and may add to the remaining indices. With indices left, the
   * delete recurses into the value under that key and the result is stored back; a missing or null
   * value there breaks the chain and raises an error. With none left, the key itself is removed.
   * The result is a new value of the same map type.
   */
  protected Value delete_single(Value<T> value, Object index, boolean isSentinelIndex,
      Value[] remainingIndices, Session session) {
    T immutableMap = value.getValue();
    AbstractMap.SimpleEntry<String, Value[]> keyAndRemainingIndices =
        getKeyAndRemainingIndices(immutableMap, index, isSentinelIndex, remainingIndices, session);
    String indexAsString = keyAndRemainingIndices.getKey();
    Value[] allRemainingIndices = keyAndRemainingIndices.getValue();

    if (allRemainingIndices.length != 0) {
      Value oldValueAtKey = immutableMap.getValue(indexAsString);
      if (oldValueAtKey == null || oldValueAtKey.isNull()) {
        throw new OperationNullException(ErrorCode.INVALID_MAP_OPERATION_BROKEN_INDEX_CHAIN,
            errorMsgTypeName, indexAsString);
      }
      Value newValueAtKey = oldValueAtKey.delete(allRemainingIndices, session);
      return ((Type) value.getType()).valueOf(immutableMap.set(indexAsString, newValueAtKey));
    } else {
      return ((Type) value.getType()).valueOf(immutableMap.delete(indexAsString));
    }
  }

  protected Value delete_list(Value<T> value, Object[] indexArray, boolean isSentinelIndex,
      Value[] remainingIndices, Session session) {
    T immutableMap = value.getValue();
    // Keys are processed in array order, each against the map produced by the previous step, so
    // key resolution sees earlier deletions.
    for (Object index : indexArray) {
      AbstractMap.SimpleEntry<String, Value[]> keyAndRemainingIndices =
          getKeyAndRemainingIndices(immutableMap, index, isSentinelIndex, remainingIndices, session);
      String key = keyAndRemainingIndices.getKey();
      Value[] allRemainingIndices = keyAndRemainingIndices.getValue();

      if (allRemainingIndices.length != 0) {
        Value oldValueAtKey = immutableMap.getValue(key);
        if (oldValueAtKey == null || oldValueAtKey.isNull()) {
          throw new OperationNullException(ErrorCode.INVALID_MAP_OPERATION_BROKEN_INDEX_CHAIN,
              errorMsgTypeName, key);
        }
        // Both branches go through overridable helpers, so subclasses can change per-key behaviour
        // for list deletes only; delete_single calls the dictionary directly.
        immutableMap = deleteFromNestedValue(immutableMap, key, allRemainingIndices, session);
      } else {
        immutableMap = deleteValueAtKey(immutableMap, key);
      }
    }
    return value.getType().valueOf(immutableMap);
  }

  protected T deleteValueAtKey(T immutableMap, String key) {
    return (T) immutableMap.delete(key);
  }

  protected T deleteFromNestedValue(T immutableMap, String key, Value[] remainingIndices,
      Session session) {
    // The caller has already checked that a value exists under this key, so this method does no
    // null check of its own.
    Value oldNestedValue = immutableMap.get(key);
    @SuppressWarnings("unchecked")
    Value newNestedValue = oldNestedValue.delete(remainingIndices, session);
    return (T) immutableMap.set(key, newNestedValue);
  }

  /**
   * Supplies the empty map used when an update targets a null map, so that keys can be set on it.
   */
  protected abstract Value<T> createEmptyImmutableMap(Type<T> type);

  @Override
  protected Value doUpdate(Value<T> value, Value[] idx, Value assignValue, UpdateMode updateMode,
      Session session) throws InvalidTypeException {
    // With no indices the whole map is replaced by assignValue, and no type check is made here.
    if (idx.length == 0) {
      return assignValue; // Assign one map to another
    }

    // The index is validated before the null-map check, so a null index fails even when the map
    // itself is null.
    Value currentIndex = validatedCurrentIndexFrom(value, idx, session, MapOperationType.UPDATE);

    Value[] remainingIndices = PortableArrayUtils.removeAtIndexInto(idx, 0, new Value[idx.length-1]);

    Type indexType = currentIndex.getType();
    // Updating a null map starts from an empty one, which creates the map on first assignment.
    if (value.isNull())
      value = createEmptyImmutableMap(value.getType());

    if(isValidIndexType(currentIndex) || Type.SENTINEL.equals(indexType)) {
      // Computed the same way as in doDelete, so subclasses get a consistent sentinel flag for
      // both operations.
      boolean isSentinelIndex = (Type.SENTINEL.equals(indexType) || Type.SENTINEL.listOf().equals(indexType));
      return update_single(value, currentIndex.getValue(), isSentinelIndex, remainingIndices, assignValue, updateMode, session);
    } else if(isValidIndexListType(currentIndex) || Type.SENTINEL.listOf().equals(indexType)) {
      boolean isSentinelIndex = (Type.SENTINEL.equals(indexType) || Type.SENTINEL.listOf().equals(indexType));
      return update_list(value, (Object[]) currentIndex.getValue(), isSentinelIndex,
          remainingIndices, assignValue, updateMode, session);
    } else {
      throw getInvalidIndexException(value, currentIndex, session, MapOperationType.UPDATE);
    }
  }

  protected boolean isValidIndexType(Value index) {
    return getIndexTypes().contains(index.getType());
  }

  protected boolean isValidIndexListType(Value index) {
    return getIndexListTypes().contains(index.getType());
  }

  protected Value update_single(Value<T> value, Object object, boolean isSentinelIndex,
      Value[] remainingIndices, Value assignValue, UpdateMode updateMode, Session session) {
    // getSingleUpdatedKeyValue returns the resolved key with the new value, after any nested
    // update; the subclass then validates that value before it is set into a new dictionary.
    T immutableMap = value.getValue();
    AbstractMap.SimpleEntry<String, Value> stringValue = getSingleUpdatedKeyValue(immutableMap, object,
        isSentinelIndex, remainingIndices, assignValue, updateMode, session);
    Value validatedNewValue =
        getValidValueForUpdate(immutableMap, object, isSentinelIndex, stringValue, session);
    Object newDictionary = immutableMap.set(stringValue.getKey(), validatedNewValue);

    return ((Type) value.getType()).valueOf(newDictionary);
  }

  private Value update_list(Value<T> value, Object[] objectArray, boolean isSentinelIndex,
      Value[] remainingIndices, Value assignValue, UpdateMode updateMode, Session session) {
    // The assigned value is spread into one value per index. The later loop runs over this array's
    // length and reads objectArray[i], so it must not be longer than the index array.
    Value[] assignValueArray = getUpdateListAsValueArray(value, objectArray, assignValue);
    T immutableMap = value.getValue();
    T updatedImmutableMap = updateMapWithIndexArray(immutableMap, objectArray, isSentinelIndex,
        remainingIndices, assignValueArray, updateMode, session);
    return value.getType().valueOf(updatedImmutableMap);
  }

  protected T updateMapWithIndexArray(T immutableMap, Object[] objectArray, boolean isSentinelIndex,
      Value[] remainingIndices, Value[] assignValueArray, UpdateMode updateMode, Session session) {
    // Every key and value is resolved against the original map, not against intermediate results,
    // and then written in one setAll call; nested updates therefore read the values as they were
    // before this update.
    String[] newKeys = new String[assignValueArray.length];
    Value[] newValues = new Value[assignValueArray.length];
    for (int i = 0; i < newValues.length; i++) {
      AbstractMap.SimpleEntry<String, Value> singleUpdatedKeyValue = getSingleUpdatedKeyValue(immutableMap,
          objectArray[i], isSentinelIndex, remainingIndices, assignValueArray[i], updateMode,
          session);
      newKeys[i] = singleUpdatedKeyValue.getKey();
      newValues[i] = getValidValueForUpdate(immutableMap, objectArray[i], isSentinelIndex,
          singleUpdatedKeyValue, session);
    }
    return (T) immutableMap.setAll(newKeys, newValues);
  }

  /**
   * Turns an index into the string key and the full list of indices still to apply below that key,
   * given the current map contents.
   */
  protected abstract AbstractMap.SimpleEntry<String, Value[]> getKeyAndRemainingIndices(T immutableMap, Object object,
      boolean isSentinelIndex, Value[] remainingIndices, Session session);

  /**
   * Checks or adjusts the new value for a key before it is stored; package-private, so only
   * subclasses in this package can implement it.
   */
  abstract Value getValidValueForUpdate(T immutableMap, Object object, boolean isSentinelIndex,
      AbstractMap.SimpleEntry<String, Value> stringValueEntry, Session session);

  /**
   * Renders an index for error messages, such as the broken-chain error in updateNested.
   */
  protected abstract String getIndexToString(Object object, boolean isSentinelIndex);

  protected AbstractMap.SimpleEntry<String, Value> getSingleUpdatedKeyValue(T immutableMap,
      Object object, boolean isSentinelIndex, Value[] remainingIndices, Value assignValue,
      UpdateMode updateMode, Session session) {
    // Without remaining indices the assigned value is stored under the key as it is.
    Value newValueAtKey = assignValue;
    AbstractMap.SimpleEntry<String, Value[]> keyAndRemainingIndices =
        getKeyAndRemainingIndices(immutableMap, object, isSentinelIndex, remainingIndices, session);
    String key = keyAndRemainingIndices.getKey();
    Value[] allRemainingIndices = keyAndRemainingIndices.getValue();
    if (allRemainingIndices.length != 0) {
      newValueAtKey = updateNested(immutableMap, object, isSentinelIndex, assignValue, updateMode,
          session, key, allRemainingIndices);
    }
    return new AbstractMap.SimpleEntry<String, Value>(key, newValueAtKey);
  }

  protected Value updateNested(T immutableMap, Object object,
      boolean isSentinelIndex, Value assignValue, UpdateMode updateMode, Session session,
      String key, Value[] allRemainingIndices) {
    Value oldValueAtKey = immutableMap.getValue(key);
    // Intermediate levels are never created: a missing or null value under the key raises a
    // broken-chain error naming the display type and the index.
    if (Value.isNull(oldValueAtKey)) {
      throw new OperationNullException(ErrorCode.INVALID_MAP_OPERATION_BROKEN_INDEX_CHAIN,
          getTypeDisplayName(immutableMap, session), getIndexToString(object, isSentinelIndex));
    }
    @SuppressWarnings("unchecked")
    Value updatedValue =
        oldValueAtKey.update(allRemainingIndices, assignValue, updateMode, session);
    return updatedValue;
  }

  /**
   * Overridable display name for error messages; the default ignores both arguments.
   */
  protected String getTypeDisplayName(T immutableMap, Session session) {
    return errorMsgTypeName;
  }

  protected abstract RuntimeException getInvalidIndexException(Value<T> value, Value currentIndex,
      Session session, MapOperationType operationType);

  protected Value validatedCurrentIndexFrom(Value<T> value, Value[] idx, Session session,
      MapOperationType operationType) {
    // The index is de-varianted first, so a variant holding null is caught as a null index. The
    // error includes the operation's description, for example "delete from".
    Value currentIndex = devariantIndex(idx[0], session);
    if (currentIndex.isNull()) {
      throw new OperationNullException(ErrorCode.INVALID_OPERATION_NULL_INDEX,
          operationType.getOperationDescription(),
          value.getType().getTypeName());
    }
    return currentIndex;
  }

  @Override
  protected boolean checkStructuralEquality(Object lhs, Object rhs) {
    // Assumes both operands are maps that support structural comparison; the left operand is cast
    // without a check.
    return ((AbstractAppianMap) lhs).equalsStructurally(rhs);
  }

  @Override
  protected int computeStructuralHashOfValue(Object value) {
    return ((AbstractAppianMap) value).structuralHashCode();
  }

  /**
   * Each constant carries the wording used in error messages for that kind of map operation.
   */
  protected enum MapOperationType {
    UPDATE("update"),
    DELETE("delete from"),
    INDEX("index");

    private String operationDescription;

    MapOperationType(String operationDescription) {
      this.operationDescription = operationDescription;
    }

    String getOperationDescription() {
      return operationDescription;
    }
  }

  @Override
  public void toJson(JsonContext jsonContext, Writer jsonWriter, final T value, Type containingType) throws IOException
  {
    // Map contents are written with the lower-level context, and containingType is not passed on.
    toJsonMap(jsonContext.getLowerLevelContext(), jsonWriter, value);
  }

  /**
   * Writes the literal null for a missing dictionary; otherwise it wraps the fields in braces,
   * with no containing type for them.
   */
  public static void toJsonMap(JsonContext jsonContext, Writer jsonWriter, final ImmutableDictionary value) throws IOException
  {
    if (value == null)
    {
      jsonWriter.write("null");
    }
    else
    {
      jsonWriter.write('{');
      toJsonFieldsDirect(false, jsonContext, jsonWriter, value, null);
      jsonWriter.write('}');
    }
  }

  @Override
  public void toJsonFields(boolean alreadyHasOutputItems, JsonContext jsonContext, Writer jsonWriter, final T value, Type containingType) throws IOException
  {
    toJsonFieldsDirect(alreadyHasOutputItems, jsonContext, jsonWriter, value, containingType);
  }

  /**
   * Pairs keys.get(i) with getValueAtIndex(i) by position. Fields that the context chooses to skip
   * are left out entirely. A comma precedes each written field once anything has been written,
   * counting output already written by the caller when alreadyHasOutputItems is true. For example,
   * with fields a and a skipped b, the output is a single "a": pair followed by its variant JSON.
   */
  private static void toJsonFieldsDirect(boolean alreadyHasOutputItems, JsonContext jsonContext, Writer jsonWriter, ImmutableDictionary value, Type containingType) throws IOException
  {
    boolean hasItems = alreadyHasOutputItems;
    KeysOptimized keys = value.keys();
    int length = keys.size();
    for (int i = 0; i < length; i++)
    {
      Value field = value.getValueAtIndex(i);
      if (!jsonContext.isSkipNullField(field))
      {
        if (hasItems)
          jsonWriter.write(',');
        StorageString.toJsonWriter(jsonWriter, keys.get(i));
        jsonWriter.write(':');
        StorageVariant.getInstance().toJsonWriter(jsonContext.isShortcircuitCommonVariants(), jsonContext, jsonWriter, field.getValue(), field.getType(), containingType);
        hasItems = true;
      }
    }
  }

  @Override
  public KeysValues asKeysValues(ImmutableDictionary value, boolean visibleOnly)
  {
    // Returns the dictionary's key array and its stored field values; visibleOnly does not affect
    // the result here.
    return value != null ? new KeysValues(value.keys().getKeys(), value.getFieldStorageValuesAsArray()) : null;
  }

  @Override
  public Value<T> fromKeysValuesInto(String[] keys, Value[] values, Type type, Session session)
  {
    // Builds a dictionary only when both arrays are present; otherwise it returns a null value of
    // the requested type.
    return keys != null && values != null ? type.valueOf(new ImmutableDictionary(keys, values)) : type.valueOf(null);
  }

  /**
   * Normalises a lens key. A String or String[] is returned unchanged. An Object[] is normalised
   * element by element and becomes a String[] when every element ends up a String: {"a", "b"}
   * becomes String[]{"a", "b"}, while {"a", {"b"}} stays an Object[] holding a nested String[]. An
   * empty Object[] becomes an empty String[]. Other types are rejected.
   */
  protected Object asPiecemealKeyValue(Object keyValue)
  {
    if (keyValue instanceof String)
    {
      return keyValue;
    }
    else if (keyValue instanceof String[])
    {
      return keyValue;
    }
    else if (keyValue instanceof Object[])
    {
      Object[] array = (Object[]) keyValue;
      final int length = array.length;
      Object[] result = new Object[length];
      boolean allStrings = true;
      for (int i = 0; i < length; ++i)
      {
        result[i] = asPiecemealKeyValue(array[i]);
        allStrings &= result[i] instanceof String;
      }
      return allStrings ? Arrays.copyOf(result, length, String[].class) : result;
    }
    else
    {
      throw new DataProtocolRuntimeException("Cannot lens into map with ["+keyValue.getClass().getSimpleName()+"]");
    }
  }

  /**
   * Hook that subclasses can override to tag a key before lensing; by default the key passes
   * through unchanged.
   */
  protected Object withVisibleMarker(Object keyValue)
  {
    return keyValue;
  }

  @Override
  protected LensLevel lensInto(Lens lensInto,
  		Type lensIntoContainingType,
  		Select.SelectIndex requestedIndex,
  		DataProtocolKey key)
  {
    // Lensing into a specific key requires a non-null index.
    Object keyValue = requestedIndex.getIndexValue().getValue();
    if (keyValue == null)  //If asked to lens into a specific key, you have to supply a valid key
    {
      throw new DataProtocolRuntimeException("Invalid null request key map type ["+lensIntoContainingType+"]");
    }

    keyValue = asPiecemealKeyValue(keyValue);
    keyValue = withVisibleMarker(keyValue);

    ReadDataProtocol dataProtocol = lensInto.getDataProtocol();
    // The map level must exist before its keys are read from the protocol.
    requireLensLevelNotNull(dataProtocol, key, lensIntoContainingType);

    String[] existingKeys = lensKeys(dataProtocol, key, lensIntoContainingType);
    // Indexes the stored keys so that the requested keys can be validated against them.
    KeysOptimized keysOptimized = KeysOptimized.of(existingKeys, ImmutableDictionary.DEFAULT_KEY_CONFIG);

    if (keyValue instanceof String)
    {
      String keyValueString = (String) keyValue;
      lensValidateKey(keysOptimized, keyValueString, lensIntoContainingType);
      // A single key becomes a field key under the current key, and its type is read from the
      // protocol at that position.
      DataProtocolKey keyAtField = key.appendField(keyValueString);
      Type keyValueType = lensLevelType(dataProtocol, keyAtField);
      return new LensLevelKey(keyValueString, keyValueType, keyAtField);
    }
    else if (keyValue instanceof String[])
    {
      lensValidateKey(keysOptimized, (String[]) keyValue, lensIntoContainingType);
      return lensInto(lensInto, (String[]) keyValue, key);
    }
    else
    {
      throw new DataProtocolRuntimeException("Invalid key type ["+keyValue.getClass().getSimpleName()+"] for map type ["+lensIntoContainingType+"]; expected String or list of String");
    }
  }

  @Override
  protected LensLevelKeyVector lensAllInto(Lens lensInto,
  		Type lensIntoContainingType,
  		DataProtocolKey key)
  {
    // Lenses into every stored key, in the order the protocol returns them, without further
    // validation.
    ReadDataProtocol dataProtocol = lensInto.getDataProtocol();
    requireLensLevelNotNull(dataProtocol, key, lensIntoContainingType);
    String[] existingKeys = lensKeys(dataProtocol, key, lensIntoContainingType);
    return lensInto(lensInto, existingKeys, key);
  }


  /**
   * Builds parallel arrays of key names, types and field keys. It does no validation itself;
   * callers validate first or pass keys read from storage.
   */
  private LensLevelKeyVector lensInto(Lens lensInto, String[] keyValueStringArray, DataProtocolKey key)
  {
    int length = keyValueStringArray.length;
    Type[] keyTypeArray = new Type[length];
    DataProtocolKey[] keyArray = new DataProtocolKey[length];
    for (int i = 0; i < length; i++)
    {
      DataProtocolKey keyAtField = key.appendField(keyValueStringArray[i]);
      keyArray[i]     = keyAtField;
      keyTypeArray[i] = lensLevelType(lensInto.getDataProtocol(), keyAtField);
    }
    return new LensLevelKeyVector(keyValueStringArray, keyTypeArray, keyArray);
  }
}
