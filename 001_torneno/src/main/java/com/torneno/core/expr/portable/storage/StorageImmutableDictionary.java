/*
 * Singleton storage for ImmutableDictionary map values, excluding RecordMap instances.
 * Dictionaries are built from evaluator parameters, from maps of typed values, from serialized
 * keys and values, and from JSON. Selection takes the first index, looks it up as a scalar key or
 * as a list of keys, and then hands the remaining indices to the selected value's own select. The
 * hooks used by StorageCommonMap allow only String indices, and an update value is used exactly as
 * given.
 */
package com.torneno.core.expr.portable.storage;

import com.torneno.core.data.Dictionary;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.RecordField;
import com.torneno.core.data.RecordMap;
import com.torneno.core.expr.bind.serialization.ValueDeserializer;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.portable.Condense;
import com.torneno.core.expr.portable.JsonReader;
import com.torneno.core.expr.portable.JsonRuntimeException;
import com.torneno.core.expr.portable.PortableArray;
import com.torneno.core.expr.portable.PortableTypedValue;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.tree.Select;
import com.torneno.core.util.PortableArrayUtils;
import com.torneno.exceptions.OperationNullException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class StorageImmutableDictionary
    extends StorageCommonMap<ImmutableDictionary>
    implements FromJsonFields<ImmutableDictionary> {
  private static final long serialVersionUID = 1L;
  
  // Singleton
  private static final StorageImmutableDictionary INSTANCE = new StorageImmutableDictionary();
  public static StorageImmutableDictionary getInstance() { return INSTANCE; }
  private StorageImmutableDictionary() { super("Map"); }

  @Override
  public StorageImmutableDictionaryArray getArrayStorage() {
    return StorageImmutableDictionaryArray.getInstance();
  }
  
  @Override
  public Class<ImmutableDictionary> getStorageClass() {
    return ImmutableDictionary.class;
  }
  
  @Override
  public boolean isInstance(Object o) {
    // A RecordMap is rejected even though it is an ImmutableDictionary, so storageValueOf does not
    // return it as it is but sends it through key and value extraction.
    return o instanceof ImmutableDictionary && !(o instanceof RecordMap);
  }
  
  static final ImmutableDictionary[] EMPTY_ARRAY = new ImmutableDictionary[0];

  @Override
  public ImmutableDictionary[] newArray(int size) {
    return new ImmutableDictionary[size];
  }
  
  private final static Map[] EMPTY_TV_ARRAY = new Map[0];

  @Override
  public Map[] newArrayTypedValueStorage(final Type expectedType, int size) {
    // A size of zero returns one shared zero-length Map array.
    return size != 0 ? new Map[size] : EMPTY_TV_ARRAY;
  }
    
  @SuppressWarnings("rawtypes")
  @Override
  public ImmutableDictionary storageValueOf(Type expectedType,  Object object) {
    if (object == null)
      return null;

    if (isInstance(object))
      return (ImmutableDictionary) object;

    // Any other input is split into parallel keys and values by the inherited extractor, and a
    // dictionary is built from them.
    final KeysAndValues keysAndValues = extractKeysAndValuesFromEngineParameters(expectedType, object);
    return new ImmutableDictionary(keysAndValues.keys, keysAndValues.values);
  }
  
  @Override
  public Object fromTypedValueStorage(Type<ImmutableDictionary> expectedType, Object typedValueStorage) {
    if (typedValueStorage == null)
      return null;
    
    @SuppressWarnings("unchecked")
    final Map<PortableTypedValue, PortableTypedValue> map = (Map<PortableTypedValue, PortableTypedValue>) typedValueStorage;
    final KeysAndValues keysAndValues = extractKeysAndValuesFromTypedValueMap(map);
    return new ImmutableDictionary(keysAndValues.keys, keysAndValues.values);
  }

  @Override
  @SuppressWarnings({ "java:S3776", "rawtypes", "unchecked" }) //suppress cognitive complexity
  protected Value doSelect(Value<ImmutableDictionary> value, Select.SelectIndex[] indices, Value defaultValue, Session session, boolean isInsideSysRule) {
    final ImmutableDictionary immutableDictionary = value.getValue();
    // value.getValue() runs before the null test, and immutableDictionary.isNull() runs only when
    // the Value itself is not null; either null yields the default, or else a NULL-typed value.
    if (value.isNull() || immutableDictionary.isNull())
      return defaultValue != null ? defaultValue : Type.NULL.valueOf(null);
    
    // Get the first index and the remaining indices
    final Select.SelectIndex currentIndex = indices[0];
    // indices must be non-empty, or the new array's size is negative. For example, with indices
    // [a, b], a is looked up here and [b] goes on to the result's select.
    final Select.SelectIndex[] remainingIndices = PortableArrayUtils.removeAtIndexInto(indices, 0, new Select.SelectIndex[indices.length - 1]);

    final Value indexValue = currentIndex.getIndexValue();
    // A list-typed index gives a list of lookups, and any other index is a single key lookup.
    final Value selected = indexValue.getType().isListType() ? getSelectElement_listIndex(immutableDictionary, indexValue, defaultValue, session)
            : getSelectElement_scalarIndex(immutableDictionary, indexValue.getValue(), defaultValue);
    return selected.select(remainingIndices, defaultValue, session, isInsideSysRule);
  }
  
  private Value getSelectElement_listIndex(ImmutableDictionary immutableDictionary, Value currentIndex, Value defaultValue, Session session) {
    final Object currentIndexArray = currentIndex.getValue();
    // For a list of nulls, FallbackToDefault.signalIfNotNull runs first when a default was given,
    // and otherwise OperationNullException reports the null list.
    if (Type.LIST_OF_NULL.equals(currentIndex.getType())) {
      FallbackToDefault.signalIfNotNull(defaultValue);
      throw new OperationNullException(ErrorCode.INVALID_MAP_INDEX_NULL_LIST);
    }

    final int currentIndexArrayLength = PortableArray.getLength(currentIndexArray);
    final Value[] results = new Value[currentIndexArrayLength];
    // Each element is looked up on its own, so a missing key gives the default or null in that
    // slot instead of failing the whole list.
    for (int i = 0; i < currentIndexArrayLength; i++) {
      results[i] = getSelectElement_scalarIndex(immutableDictionary, PortableArray.get(currentIndexArray, i), defaultValue);
    }
    // The per-key results are merged into one list Value by Condense.condenseList.
    return Condense.condenseList(results, session);
  }
  
  @SuppressWarnings("rawtypes")
  private Value getSelectElement_scalarIndex(ImmutableDictionary immutableDictionary, Object currentIndexValue, Value defaultValue) {
    // A RecordField is turned into its stored string form from the record type, field uuid and
    // relationship path, so it can match keys stored in that form.
    final Object index = currentIndexValue instanceof RecordField ? getRecordFieldStringKey((RecordField) currentIndexValue) : currentIndexValue;
    final Value entry = immutableDictionary.get(index);
    // The lookup falls back from the entry to defaultValue and then to a NULL-typed value.
    return entry != null ? entry : defaultValue != null ? defaultValue : Type.NULL.valueOf(null);
  }
  
  private Object getRecordFieldStringKey(RecordField recordField) {
    return RecordField.getStoredForm(recordField.getRecordTypeUuid(), recordField.getUuid(), recordField.getRelationshipPath());
  }

  @Override
  protected Set<Type> getIndexTypes() {
    // Only STRING is allowed as an index type, and each call builds a new set.
    return Stream.of(Type.STRING).collect(Collectors.toSet());
  }
  
  @SuppressWarnings("rawtypes")
  @Override
  protected AbstractMap.SimpleEntry<String, Value[]> getKeyAndRemainingIndices(ImmutableDictionary map, Object index, boolean isSentinelIndex, Value[] remainingIndices, Session session) {
    // The index is cast straight to String, so any other type throws ClassCastException;
    // isSentinelIndex and map are not used.
    final String stringKey = (String) index;
    return new AbstractMap.SimpleEntry<>(stringKey, remainingIndices);
  }

  @Override
  protected Value<ImmutableDictionary> createEmptyImmutableMap(Type<ImmutableDictionary> targetType) {
    return Type.MAP.valueOf(ImmutableDictionary.empty());
  }

  @SuppressWarnings("rawtypes")
  @Override
  Value getValidValueForUpdate(ImmutableDictionary map, Object index, boolean isSentinelIndex, AbstractMap.SimpleEntry<String, Value> keyAndNewValue, Session session) {
    // No checks are made here; the new value is stored as it was given.
    return keyAndNewValue.getValue();
  }

  @Override
  protected String getIndexToString(Object index, boolean isSentinelIndex) {
    return (String) index;
  }

  @SuppressWarnings("rawtypes")
  @Override
  protected RuntimeException getInvalidIndexException(Value<ImmutableDictionary> value, Value currentIndex, Session session, MapOperationType mapOperationType) {
    // Message arguments, in order, are the operation description, the map's display type name and
    // the offending index type.
    return new ExpressionRuntimeException(ErrorCode.INVALID_MAP_OPERATION_INVALID_INDEX_TYPE, new Object[] {
        /* 0 */ mapOperationType.getOperationDescription(),
        /* 1 */ getTypeDisplayName(value.getValue(), session),
        /* 2 */ currentIndex.getType()
    });
  }

  @SuppressWarnings("rawtypes")
  @Override
  public ImmutableDictionary deserializeContents(ValueDeserializer valueDeserializer, Type<ImmutableDictionary> targetType) throws ValueDeserializer.DeserializationException {
    // The keys are read before the values, so this order must match how the contents were written.
    final Value<String[]> keys = valueDeserializer.deserializeValue();
    final Value[] values = valueDeserializer.deserializeMultipleValues();
    return new ImmutableDictionary(keys.getValue(), values);
  }

  /*-----------------------------------------------------------------------*
   * Marshalling
   *-----------------------------------------------------------------------*/

  @SuppressWarnings("rawtypes")
  @Override
  public ImmutableDictionary fromJson(Type type, JsonReader reader) throws IOException {
    // Keys follow ImmutableDictionary.DEFAULT_KEY_CONFIG; a Java null or a JSON null gives null,
    // and any result that is not a dictionary throws.
    final Object immutableDictionary = StorageFieldAddressable.fromJsonToImmutableDictionary(reader, new KeyToTypeSupplierOfValue(), ImmutableDictionary.DEFAULT_KEY_CONFIG);
    if (immutableDictionary == null || JsonReader.NULL.equals(immutableDictionary))
        return null;
    if (immutableDictionary instanceof ImmutableDictionary)
      return (ImmutableDictionary) immutableDictionary;
    throw JsonRuntimeException.receivedButExpected(immutableDictionary, JsonReader.NULL, "ImmutableDictionary");
  }

  /**
   * Reads the fields of a braced JSON object at the <code>reader</code> position into a dictionary,
   * skipping <code>excludingField</code>.
   * @param type
   * @param reader
   * @param excludingField
   * @return the dictionary, or null if it has no fields
   */
  @Override
  public ImmutableDictionary fromJsonFields(Type type, JsonReader reader, String excludingField) throws IOException {
    // Takes the next token itself and reads every value as VARIANT under
    // Dictionary.DEFAULT_KEY_CONFIG, which differs from the key config fromJson uses.
    final Object jsonToken = reader.next();
    final ImmutableDictionary immutableDictionary = StorageFieldAddressable.fromBracedJsonToImmutableDictionaryExcluding(
      reader, jsonToken, new KeyToTypeSupplier(Type.VARIANT), Dictionary.DEFAULT_KEY_CONFIG, excludingField);

    return immutableDictionary.size() == 0 ? null : immutableDictionary;
  }
}
