package com.torneno.core.expr.portable.storage;

import com.torneno.core.data.DefaultSession;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AnnotationList;
import com.torneno.core.expr.Lex;
import com.torneno.core.expr.UpdateMode;
import com.torneno.core.expr.bind.serialization.ValueDeserializer;
import com.torneno.core.expr.bind.serialization.ValueSerializer;
import com.torneno.core.expr.fn.ref.Devariant;
import com.torneno.core.expr.portable.JsonContext;
import com.torneno.core.expr.portable.JsonReader;
import com.torneno.core.expr.portable.JsonRuntimeException;
import com.torneno.core.expr.portable.KeysOptimized;
import com.torneno.core.expr.portable.NullExpansion;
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
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Storage handler for Dictionary values, used through the single shared instance. Storage is
 * treated as immutable, so delete, insert and update each return a new Dictionary and never change
 * the one passed in.
 */
@SuppressWarnings("unchecked")
public final class StorageDictionary extends StorageFieldAddressable<Dictionary>
    implements ToJsonFields<Dictionary>, FromJsonFields<Dictionary> {

  private static final long serialVersionUID = 1l;

  private static final Logger LOG = LoggerFactory.getLogger(StorageDictionary.class);

  /**
   * Read only by keyMatches, so it affects delete matching alone. Insert and select always compare
   * keys exactly.
   */
  private static boolean IGNORE_CASE = false;

  private static final StorageDictionary INSTANCE = new StorageDictionary();

  static final Dictionary[] EMPTY_ARRAY = new Dictionary[0];

  private static final HashMap[] EMPTY_TV_ARRAY = new HashMap[0];

  private StorageDictionary() {
    super();
  }

  @Override
  public long getMemoryWeight(Dictionary storageValue) {
    return storageValue == null ? 0 : storageValue.getMemoryWeight();
  }

  public static StorageDictionary getInstance() {
    return INSTANCE;
  }

  public StorageDictionaryArray getArrayStorage() {
    return StorageDictionaryArray.getInstance();
  }

  public Class getStorageClass() {
    return Dictionary.class;
  }

  public boolean isInstance(Object o) {
    return o instanceof Dictionary;
  }

  @Override
  public Dictionary[] newArray(int size) {
    // A zero-length array has no slots to write, so one instance is shared for all empty requests.
    return size != 0 ? new Dictionary[size] : EMPTY_ARRAY;
  }

  @Override
  public HashMap[] newArrayTypedValueStorage(Type expectedType, int size) {
    return size != 0 ? new HashMap[size] : EMPTY_TV_ARRAY;
  }

  public Dictionary storageValueOf(Type expectedType, Object value) {
    if (value == null) {
      return null;
    }

    if (isInstance(value)) {
      return (Dictionary) value;
    }

    // Three-element form: keys at [0] and values at [2]. Element [1] is not read here. Arrays of
    // any other length fall through to the error below.
    if (value instanceof Object[] array) {
      // three-element form: keys at [0], values at [2]
      if (array.length == 3) {
        Object[] keys = (Object[]) array[0];
        Object values = array[2];
        // A null key or value array yields an empty dictionary rather than null.
        if (keys == null || values == null)
          // it's an empty dictionary
          return new Dictionary((Object[]) null, (Integer[]) null, null);
        Object[] valuesArray = com.torneno.core.data.Record.objectArrayOf(values);
        int count = valuesArray.length;
        Type typeOf = expectedType.typeOf();
        Object[] target = new Object[count];
        for (int i = 0; i < count; i++) {
          // Each value is converted with the element type of expectedType.
          target[i] = typeOf.storageValueOf(valuesArray[i]);
        }
        return new Dictionary(keys, (Integer[]) null, target);
      }
    }

    throw storageValueOfError(expectedType, value);
  }

  @Override
  public final boolean isFieldAddressable() {
    return true;
  }

  @Override
  public Map<PortableTypedValue, PortableTypedValue> toTypedValueStorage(Type<Dictionary> expectedType, Object storageValue) {
    if (storageValue == null) {
      return null;
    }

    Dictionary dictionary = (Dictionary) storageValue;
    return dictionary.toTypedValueStorage();
  }

  @Override
  public Dictionary fromTypedValueStorage(Type<Dictionary> expectedType, Object typedValueStorage) {
    Object value = typedValueStorage;

    if (value == null) {
      return null;
    }

    return fromTypedValueStorage((Map<PortableTypedValue, PortableTypedValue>) value);
  }

  @SuppressWarnings("rawtypes")
  public Dictionary fromTypedValueStorage(Map<PortableTypedValue, PortableTypedValue> map) {
    // Keys and values are filled in the map's iteration order, so for a HashMap the resulting key
    // order is unspecified.
    int size = map.size();
    String[] keys = new String[size];
    Object[] values = new Object[size];
    int i = 0;
    for (Map.Entry entry : map.entrySet()) {
      Object keyObject = entry.getKey();
      if (keyObject instanceof String) {
        // key is a plain Java string
        keys[i] = (String) keyObject;
      } else {
        // key is wrapped as a typed value
        PortableTypedValue keyTypedValue = (PortableTypedValue) keyObject;
        Value keyValue = Value.fromTypedValue(keyTypedValue);
        // cast non-string keys to string
        if (!Type.STRING.equals(keyValue.getType())) {
          // Non-string keys are cast with the default session, not a caller session. Two distinct
          // map keys that cast to the same string produce a repeated key.
          keyValue = Type.STRING.cast(keyValue, DefaultSession.getDefaultSession());
        }
        keys[i] = (String) keyValue.getValue();
      }
      PortableTypedValue entryTypedValue = (PortableTypedValue) entry.getValue();
      // A null entry value stays null rather than becoming a Variant.
      values[i] = entryTypedValue == null ? null : Value.fromTypedValue(entryTypedValue);
      i++;
    }
    return new Dictionary(keys, values);
  }

  @Override
  public Object asParameter(Type expectedType, Object storageValue) {
    if (storageValue == null) {
      return null;
    }
    return ((Dictionary) storageValue).asParameter();
  }

  @Override
  public Dictionary deepCopyOf(Dictionary object) {
    return object != null ? object.clone() : null;
  }

  @Override
  public <PT> void insertPiecemeal(WriteDataProtocol writeDataProtocol, KeyPrefs keyPrefs,
      DataProtocolKey key, Type<PT> type, Type castTo, PT storageValue, AnnotationList annotationList) {
    insertPiecemealMap(writeDataProtocol, keyPrefs, key, type, castTo, storageValue, annotationList);
  }

  @Override
  public <PT> void updatePiecemeal(WriteDataProtocol writeDataProtocol, KeyPrefs keyPrefs,
      DataProtocolKey key, Type<PT> type, Type castTo, PT value, AnnotationList annotationList, Lex.Token operator, Session session) {
    updatePiecemealMap(writeDataProtocol, keyPrefs, key, type, castTo, value, annotationList, operator, session);
  }

  @Override
  public <PT> void deletePiecemeal(WriteDataProtocol writeDataProtocol, KeyPrefs keyPrefs,
      DataProtocolKey key, Type<PT> type) {
    deletePiecemealMap(writeDataProtocol, keyPrefs, key, type);
  }

  @Override
  public <PT> Value selectPiecemealValue(ReadDataProtocol readDataProtocol, KeyPrefs keyPrefs,
      DataProtocolKey key, Type<PT> type, Session session) {
    return selectPiecemealValueMap(readDataProtocol, keyPrefs, key, type, session);
  }

  @Override
  protected Value<Dictionary> doDelete(Value<Dictionary> value, Value[] indices, Session session) {
    // if runtime index matches field key, drill down into field value

    Dictionary dictionary = value.getValue();
    Value current = indices[0];
    Value[] idx = PortableArrayUtils.removeAtIndexInto(indices, 0, new Value[indices.length - 1]);

    if (dictionary == null) {
      return doDeleteFromNullStorageValue(current, idx);
    }

    // The null check above has to run first, because it uses the index before it is unwrapped.
    current = current.getRuntimeValue();
    Type currentType = current.getType();

    KeysOptimized keys = dictionary.keys();
    Variant[] values = dictionary.getFieldStorageValuesAsArray();

    if (currentType != null) {
      for (int i = 0; i < keys.size(); i++) {
        // Only string and sentinel indices are compared to keys. Any other index type falls
        // through to the "no such key" handling below.
        if (currentType.equals(Type.STRING) || currentType.equals(Type.SENTINEL)) {
          String currentKey = keys.get(i);
          if (currentKey != null) {
            Object keyValue = current.getValue();
            // Matching here is exact unless IGNORE_CASE is set. The first matching key wins.
            if (keyMatches(currentKey, keyValue)) {
              Dictionary resultDictionary;
              // With no further indices the whole entry is removed. Otherwise the delete recurses
              // into the entry's value, and the result is re-wrapped as a Variant so it fits the
              // values array.
              if (idx.length == 0) {
                resultDictionary = dictionaryWithKeyRemoved(keys, values, i);
              } else {
                Variant keyedItem = values[i];
                Value avt = keyedItem.delete(idx, session);
                values[i] = avt instanceof Variant ? (Variant) avt : new Variant(avt);
                resultDictionary = new Dictionary(keys, values);
              }
              return Type.DICTIONARY.valueOf(resultDictionary);
            }
          }
        }
      }
    }

    // A missing key is a no-op only as the last index. A deeper path under it throws, as it does
    // under a null dictionary. For example, deleting ["x"] when "x" is absent is a no-op, but
    // ["x","y"] throws.
    if (idx.length > 0) {
      throw new IllegalArgumentException("Invalid index: No such dictionary key: " + current);
    }

    // no such key
    return Type.DICTIONARY.valueOf(dictionary);
  }

  /**
   * Deleting directly from a null dictionary yields null. Asking for any deeper index under it
   * throws, because there is no key to descend into.
   */
  private Value<Dictionary> doDeleteFromNullStorageValue(Value current, Value[] idx) {
    if (idx.length == 0) {
      // OK to delete on null dictionary, just return null
      return Type.DICTIONARY.valueOf(null);
    }
    throw new IllegalArgumentException("Invalid index: No such dictionary key: " + current);
  }

  private boolean keyMatches(String currentKey, Object keyValue) {
    return currentKey.equals(keyValue)
        || (IGNORE_CASE
            && keyValue instanceof String
            && currentKey.equalsIgnoreCase((String) keyValue));
  }

  @Override
  protected Value doInsert(Value<Dictionary> value, Value[] indices, Value assignValue, Session session) {
    // TODO: this is valid only for Dictionary<String,?> - need to handle
    // other types of Dictionary-type objects
    Value currentIndex = indices[0];

    Value[] idx = PortableArrayUtils.removeAtIndexInto(indices, 0, new Value[indices.length - 1]);

    Type currentIndexType = currentIndex.getType();

    Dictionary dictionary = value.getValue();
    KeysOptimized keys = dictionary.keys();
    Variant[] values = dictionary.getFieldStorageValuesAsArray();

    if (Type.STRING.equals(currentIndexType)) {
      for (int i = 0; i < keys.size(); i++) {
        // TODO - add helper method to determine if Type is Dictionary-like
        if (currentIndexType.equals(Type.STRING)) {
          String currentKey = keys.get(i);
          if (currentKey != null) {
            Object keyValue = currentIndex.getValue();
            // Insert matches keys exactly and only for string indices.
            if (currentKey.equals(keyValue)) {
              Variant keyedItem = values[i];
              Value avt = idx.length > 0
                    ? (keyedItem.insert(idx, assignValue, session, NullExpansion.NULL))
                    : assignValue;

              Dictionary resultDictionary;

              // A null result removes the key rather than storing null under it.
              if (avt.isNull()) {
                resultDictionary = dictionaryWithKeyRemoved(keys, values, i);
              }
              else {
                values[i] = avt instanceof Variant ? (Variant) avt : new Variant(avt);
                resultDictionary = new Dictionary(keys, values);
              }

              return Type.DICTIONARY.valueOf(resultDictionary);
            }
          }
        }
      }

      // An absent key is only appended when it is the last index. A deeper path under a missing
      // key throws.
      if (idx.length > 0) { // index key is not indexed in dictionary, but additional
        // indices are still left into rest of null / empty value:
        //   invalid if more indices are left to insert
        throw new IllegalArgumentException("Invalid index: No such dictionary key: '"
            + currentIndex.getValue() + "'");
      }

      // valid operation - no such index key exists, and no more indices
      //   append index key and assignValue to keys and values as part of dictionary
      String[] newKeys = keys.addKey((String) currentIndex.getValue());
      Variant avt = assignValue instanceof Variant ? (Variant) assignValue : new Variant(assignValue);
      Variant[] newValues = PortableArrayUtils.appendElementInto(values, avt, new Variant[values
          .length + 1]);

      return Type.DICTIONARY.valueOf(new Dictionary(newKeys, newValues, keys.isKeySharingAllowed()));
    }

    // Any other index falls back to list-of-dictionary insertion, with the current index moved
    // to the end. For example, indices [x, y, z] become [y, z, x].
    Value[] newIndices = PortableArrayUtils.appendElementInto(idx, currentIndex, new Value[idx.length + 1]);
    return Type.LIST_OF_DICTIONARY.cast(value, session)
      .insert(newIndices, assignValue, session, NullExpansion.NULL);
  }

  /**
   * Removes the same position from both keys and values, which must stay the same length.
   */
  private Dictionary dictionaryWithKeyRemoved(KeysOptimized keys, Variant[] values, int keyToRemove) {
    String[] keysArray = keys.deleteKey(keyToRemove);
    Variant[] valuesWithKeyRemoved = PortableArrayUtils.removeAtIndexInto(values, keyToRemove, new Variant[values.length - 1]);
    return new Dictionary(keysArray, valuesWithKeyRemoved, keys.isKeySharingAllowed());
  }

  @Override
  protected Value doSelect(Value<Dictionary> value, Select.SelectIndex[] indices, Value defaultValue, Session session,
      boolean isInsideSysRule) {
    Dictionary dictionary = value.getValue();
    // A null dictionary and a null entry give a NULL value; a missing key gives defaultValue when
    // one is given. defaultValue is also handed on to deeper selects.
    if (dictionary == null) {
      return Type.NULL.valueOf(null);
    }
    Value currentIndex = indices[0].getIndexValue();

    indices = PortableArrayUtils.removeAtIndexInto(indices, 0, new Select.SelectIndex[indices.length - 1]);

    List<String> keys = dictionary.getFieldKeys();
    if(keys != null && keys.size() > 0) {
      Object targetKey = currentIndex.getValue();
      for (int i = 0; i < keys.size(); i++) {
        String key = keys.get(i);

        if (key != null) {
          if (key.equals(targetKey)) {
            Object entry = dictionary.getAtIndex(i);

            if (entry == null) {
              return Type.NULL.valueOf(null);
            } else {
              Value v = (Value) entry;
              v = v.external(session);
              // The entry is wrapped as a Variant, so the remaining indices are applied through
              // variant selection.
              if (!Type.VARIANT.equals(v.getType())) {
                v = Type.VARIANT.valueOf(new Variant(v));
              }
              return v.select(indices, defaultValue, session, isInsideSysRule);
            }
          }
        }
      }
    }
    return defaultValue == null ? Type.NULL.valueOf(null) : defaultValue;
  }

  /***************
   * doUpdate() *
   ***************/

  @Override
  protected Value doUpdate(Value value, Value[] idx, Value assignValue, UpdateMode updateMode, Session session)
    throws InvalidTypeException {

    // Base case: once every index is used up, the assigned value becomes the result.
    if (idx.length == 0) { // Base case. If idx.length == 0, then we reached the objectToUpdate that should be
      return assignValue; // assigned the value indicated by assignValue.
    } else { // If idx.length > 0, then the first value of idx indicates the event's objectToUpdate.
      Value current = Devariant.devariant(idx[0]); // Set current to the first index to reach the desired objectToUpdate.
      // An index that unwraps to null is handled as invalid instead of being used as a key.
      if (current == null) { // If current is an invalid index, handle it accordingly.
        return getValueIfIndexInvalid(value, idx, assignValue);
      }
      idx = PortableArrayUtils.removeAtIndexInto(idx, 0, new Value[idx.length - 1]); // Take the rest of the indices for recursion.
      return updateDictionary(value, current, idx, assignValue, session, updateMode); // Update the dictionary.
    }
  }

  /**
   * Returns the value of the current update indices depending on the type of the {@code indexValue}. If the {@code indexValue} is a
   * {@code String} or a {@code LIST_OF_STRING}, then it casts {@code indexValue} to a LIST_OF_STRING, and returns the result of the cast.
   * If the {@code indexValue} is a Sentinel or a LIST_OF_SENTINEL, then it casts {@code indexValue} to a LIST_OF_SENTINEL. Otherwise throw
   * an IllegalArgumentException.
   */
  private String[] getCurrentUpdateIndices(Value indexValue, Session session) {
    Type type = indexValue.getType();
    // Sentinel indices, single or list, are treated as update-all and returned as keys.
    if (Type.isOneOf(type, Type.SENTINEL, Type.LIST_OF_SENTINEL)) { // We assume that the call to update is shorthand for update all events.
      return Type.LIST_OF_SENTINEL.castStorage(indexValue, session);
    } else if (Type.isOneOf(type, Type.STRING, Type.LIST_OF_STRING)) {
      return Type.LIST_OF_STRING.castStorage(indexValue, session);
    } else {
      throw new IllegalArgumentException("Invalid index type: Cannot index property of type '" + type + "' into dictionary ");
    }
  }

  /**
   * Updates the objectToUpdate of the dictionary given by dictionaryValue named by the value of currentIndex, with the assignValue, indicated
   * by updateValue.
   */
  private Value updateDictionary(Value dictionaryValue, Value currentIndex, Value[] remainingIndices, Value updateValue,
      Session session, UpdateMode updateMode) throws InvalidTypeException {

    String[] updateKeys = getCurrentUpdateIndices(currentIndex, session); // Obtain the keys that will be updated.

    Value[] assignValues;

    // Several keys share one update value, so it is split into one value per key. A single key
    // takes updateValue whole.
    if (updateKeys.length > 1) {
      assignValues = getUpdateListAsValueArray(dictionaryValue, updateKeys, updateValue);
    } else {
      assignValues = new Value[] { updateValue };
    }

    Type type = dictionaryValue.getType();
    Type typeOf = type.typeOf();
    Dictionary dictionary = (Dictionary) dictionaryValue.getValue();

    KeysOptimized keys = dictionary == null ? null : dictionary.keys();
    if (keys == null) {
      keys = KeysOptimized.of();
    }
    List<Variant> dictionaryValues = dictionary == null ? null : dictionary.getFieldStorageValues();
    if (dictionaryValues == null) {
      dictionaryValues = new ArrayList<Variant>();
    }

    List<Variant> clonedDictionaryValues = new ArrayList<Variant>(dictionaryValues);

    // Maps each lower-cased key to its first position. putIfAbsent keeps the earliest one, so with
    // keys "A" then "a", updating "a" writes to position 0. Update matching is therefore always
    // case-insensitive, unlike insert and select.
    Map<String, Integer> lowerCaseKeysToFirstIndex = new HashMap<String, Integer>();
    for (int i = 0; i < keys.size(); i++) {
      String key = keys.get(i);
      if (key != null) {
        lowerCaseKeysToFirstIndex.putIfAbsent(key.toLowerCase(), i);
      }
    }
    // Keep track of keys that should be added to the dictionary and their associated values
    List<String> newKeysToAdd = new ArrayList<>();
    List<Object> valuesAtNewKeys = new ArrayList<>();

    for (int updateIndex = 0; updateIndex < updateKeys.length; updateIndex++) {
      // Perform updates as usual, even if we are going to be adding new keys at the end
      String updateKey = updateKeys[updateIndex];
      String lowerUpdateKey = updateKey.toLowerCase();
      Value assignValue = assignValues[updateIndex];

      if (lowerCaseKeysToFirstIndex.containsKey(lowerUpdateKey)) {
        int keyedIndex = lowerCaseKeysToFirstIndex.get(lowerUpdateKey);
        Object keyedItem = clonedDictionaryValues.get(keyedIndex);
        Value keyedValue;
        // If there are no remaining indices, or the slot holds null, the update starts from a null
        // variant, so the assigned value replaces the slot outright.
        if (remainingIndices.length == 0 || keyedItem == null) {
          keyedValue = Type.VARIANT.valueOf(null);
        } else {
          keyedValue = (Variant) keyedItem;
        }

        Value updatedValue = keyedValue.update(remainingIndices, assignValue, updateMode, session);
        // The updated value is stored as typeOf storage, which must cast to a Variant to fit the
        // list.
        clonedDictionaryValues.set(keyedIndex, (Variant) typeOf.castStorage(updatedValue, session));
      } else {
        // Absent keys are not added to the lookup map. A key that is absent and appears twice in
        // updateKeys is therefore appended twice, once for each occurrence.
        newKeysToAdd.add(updateKey);
        valuesAtNewKeys.add(getValueForNewKey(typeOf, remainingIndices, assignValue, updateMode, session));
      }
    }
    // New keys are appended after the existing ones in request order, and the key-sharing setting
    // is kept. With no new keys the existing key set is reused.
    if (newKeysToAdd.size() > 0) {
      String[] newKeys = keys.addAllKeys(newKeysToAdd.toArray(new String[0]));
      Object[] newValues = PortableArrayUtils.appendAllInto(clonedDictionaryValues.toArray(), valuesAtNewKeys.toArray(),
              new Object[clonedDictionaryValues.size() + valuesAtNewKeys.size()]);
      return type.valueOf(new Dictionary(newKeys, newValues, keys.isKeySharingAllowed()));
    }
    return type.valueOf(new Dictionary(keys, clonedDictionaryValues.toArray()));
  }

  /**
   * Computes the value to add a new dictionary key to the dictionary being updated.
   * @param typeOf the type of data in this dictionary
   * @param idx the remaining indices below the new key
   * @param assignValue the value to be added to the dictionary
   * @param updateMode the update mode
   * @param session session information
   * @return a properly cast new dictionary value to add to this dictionary via update
   */
  private Object getValueForNewKey(Type typeOf, Value[] idx, Value assignValue, UpdateMode updateMode, Session session) {
    // With deeper indices under a new key, the nested value is built starting from an empty
    // dictionary. For example, new key "a" with remaining ["b"] and value 5 gives {a: {b: 5}}.
    // Deeper indices must be string-like, sentinel, or lists of them; otherwise this throws.
    Value newAssignValue = assignValue;
    if (idx.length > 0) {
      Type idxTypeof = idx[0].getType().typeOf();
      if (Type.STRING.equals(idxTypeof) || Type.CHARSTRING.equals(idxTypeof) || Type.SENTINEL.equals(idxTypeof)) {
        Value keyedValue = Dictionary.empty();

        newAssignValue = keyedValue.update(idx, assignValue, updateMode, session);
      } else {
        throw new IllegalArgumentException("Invalid index type: Cannot index property '" + idx[0] + "' into dictionary ");
      }
    }
    return typeOf.castStorage(newAssignValue, session);
  }

  @Override
  protected boolean checkStructuralEquality(Object lhs, Object rhs) {
    return ((Dictionary) lhs).equalsStructurally(rhs);
  }

  @Override
  protected int computeStructuralHashOfValue(Object value) {
    return ((Dictionary) value).structuralHashCode();
  }

  /**
   * Utility to serialize value without dependence on serialization implementation.
   * @param valueSerializer serializer
   * @param value value with type @link{#getType()} of type @link{Dictionary}
   * @throws ValueSerializer.SerializationException
   */
  @Override
  public void serializeContents(ValueSerializer valueSerializer, Value value) throws ValueSerializer.SerializationException {
    // The key-sharing flag is written after the base contents. deserializeContents reads keys,
    // values, then the flag, so the two orders must stay in step.
    super.serializeContents(valueSerializer, value);

    KeysOptimized keys = ((Dictionary)value.getValue()).keys();
    valueSerializer.writeValue(keys.isKeySharingAllowed() ? Value.TRUE : Value.FALSE);
  }

  /**
   * Utility to deserialize value without dependence on serialization implementation.
   * @param valueDeserializer The deserializer
   * @param targetType The target type
   * @return The deserialized value
   * @throws ValueDeserializer.DeserializationException
   */
  @Override
  public Dictionary deserializeContents(ValueDeserializer valueDeserializer, Type<Dictionary> targetType) throws ValueDeserializer.DeserializationException {
    Value<String[]> keys = valueDeserializer.deserializeValue();
    Value[] values = valueDeserializer.deserializeMultipleValues();
    Value keyShareValue = valueDeserializer.deserializeValue();

    return new Dictionary(keys.getValue(), values, keyShareValue.booleanValue());
  }

  /*
   * JSON SERIALIZATION/DESERIALIZATION
   */

  @Override
  public void toJson(JsonContext jsonContext, Writer writer, Dictionary value, Type type) throws IOException {
    // Values are written with the lower-level context.
    toJsonMap(jsonContext.getLowerLevelContext(), writer, value);
  }

  public static void toJsonMap(JsonContext jsonContext, Writer writer, Dictionary value) throws IOException {
    if (value == null) {
      writer.write("null");
    } else { // generate output
      writer.write('{');
      toJsonFieldsDirect(false, jsonContext, writer, value);
      writer.write('}');
    }
  }

  @Override
  public void toJsonFields(boolean alreadyHasOutputItems, JsonContext jsonContext, Writer writer, Dictionary value,
      Type type) throws IOException {
    toJsonFieldsDirect(alreadyHasOutputItems, jsonContext, writer, value);
  }

  public static void toJsonFieldsDirect(boolean alreadyHasOutputItems, JsonContext jsonContext, Writer writer,
      Dictionary value) throws IOException {
    // alreadyHasOutputItems lets a caller append these fields after others it has already written,
    // starting with a comma.
    boolean hasItems = alreadyHasOutputItems;
    KeysOptimized keys = value.keys();
    for (int i = 0, length = keys.size(); i < length; i++) {
      Variant variant = value.getValueAtIndex(i);
      // Fields the context marks as skippable nulls produce no output at all, including no comma.
      if (!jsonContext.isSkipNullField(variant)) {
        Value v = Type.VARIANT.valueOf(variant);
        if (hasItems) {
          writer.write(',');
        }
        StorageString.toJsonWriter(writer, keys.get(i));
        if (v != null) {
          writer.write(':');
          v.toJson(jsonContext, writer);
        } else {
          writer.write(":null");
        }
        hasItems = true;
      }
    }
  }

  @Override
  public Dictionary fromJson(Type type, JsonReader reader) throws IOException {
    // Every field is read as VARIANT. A JSON null gives null, and any other non-object token is an
    // error.
    Object immutableDictionaryObject = fromJsonToImmutableDictionary(
        reader,
        new KeyToTypeSupplier(Type.VARIANT),
        Dictionary.DEFAULT_KEY_CONFIG
    );
    if (immutableDictionaryObject == null || JsonReader.NULL.equals(immutableDictionaryObject)) {
      return null;
    }
    if (!(immutableDictionaryObject instanceof ImmutableDictionary immutableDictionary)) {
      throw JsonRuntimeException.receivedButExpected(immutableDictionaryObject, JsonReader.NULL, "ImmutableDictionary");
    }
    return fromImmutableDictionary(immutableDictionary);
  }

  public static Dictionary fromImmutableDictionary(ImmutableDictionary immutableDictionary) {
    if (immutableDictionary == null) {
      return null;
    }
    KeysOptimized keys = immutableDictionary.keys();
    int length = keys.size();
    Object[] fieldsOfStorageValues = new Object[length];
    for (int i = 0; i < length; i++) {
      // Each value is wrapped in a Variant, and key order follows the immutable dictionary.
      fieldsOfStorageValues[i] = new Variant(immutableDictionary.getValue(keys.get(i)));
    }
    return new Dictionary(immutableDictionary.keys(), fieldsOfStorageValues);
  }

  @Override
  public Dictionary fromJsonFields(Type type, JsonReader reader, String excludingField) throws IOException {
    Object firstToken = reader.next();
    ImmutableDictionary immutableDictionaryObject = fromBracedJsonToImmutableDictionaryExcluding(
        reader,
        firstToken,
        new KeyToTypeSupplier(Type.VARIANT),
        Dictionary.DEFAULT_KEY_CONFIG,
        excludingField
    );
    // An empty result returns null, so "{}" and "only the excluded field" both read as null.
    if (immutableDictionaryObject == null || immutableDictionaryObject.size() == 0) {
      return null;
    }

    return fromImmutableDictionary(immutableDictionaryObject);
  }

  @Override
  public KeysValues asKeysValues(Dictionary value, boolean visibleOnly) {
    return value != null
      ? new KeysValues(value.keys().getKeys(), value.getFieldStorageValuesAsArray())
      : null;
  }

  @Override
  public Value<Dictionary> fromKeysValuesInto(String[] keys, Value[] values, Type type, Session session) {
    // If either keys or values is null, the result is a null dictionary.
    return keys == null || values == null
      ? type.valueOf(null)
      : type.valueOf(new Dictionary(keys, values));
  }

  @Override
  protected LensLevel lensInto(Lens lensInto, Type lensIntoContainingType, Select.SelectIndex requestedIndex, DataProtocolKey key) {
    Object keyValue = requestedIndex.getIndexValue().getValue();
    // A null key is rejected before the data protocol is consulted.
    if (keyValue == null) {
      throw new DataProtocolRuntimeException("Invalid null request key dictionary type [" + lensIntoContainingType + "]");
    }
    ReadDataProtocol dataProtocol = lensInto.getDataProtocol();
    requireLensLevelNotNull(dataProtocol, key, lensIntoContainingType);
    String[] existingKeys = lensKeys(dataProtocol, key, lensIntoContainingType);
    KeysOptimized keysOptimized = KeysOptimized.of(existingKeys, Dictionary.DEFAULT_KEY_CONFIG);
    if (keyValue instanceof String keyValueString) {
      lensValidateKey(keysOptimized, keyValueString, lensIntoContainingType);
      DataProtocolKey keyAtField = key.appendField(keyValueString);
      Type keyValueType = lensLevelType(dataProtocol, keyAtField);
      return new LensLevelKey<>(keyValueString, keyValueType, keyAtField);
    }
    // A list key gives a vector over the requested keys, in requested order.
    if (keyValue instanceof String[] keyValueStringArray) {
      lensValidateKey(keysOptimized, keyValueStringArray, lensIntoContainingType);
      return lensInto(lensInto, keyValueStringArray, key);
    }
    throw new DataProtocolRuntimeException(
      "Invalid key type [" + keyValue.getClass().getSimpleName() + "] for dictionary type [" + lensIntoContainingType + "]"
        + "; expected String or list of String");
  }

  @Override
  protected LensLevelKeyVector lensAllInto(Lens lensInto, Type lensIntoContainingType, DataProtocolKey key) {
    ReadDataProtocol dataProtocol = lensInto.getDataProtocol();
    requireLensLevelNotNull(dataProtocol, key, lensIntoContainingType);
    String[] existingKeys = lensKeys(dataProtocol, key, lensIntoContainingType);
    return lensInto(lensInto, existingKeys, key);
  }

  /**
   * Builds three parallel arrays, one slot per key: the key name, its level type, and its field
   * protocol key.
   */
  private LensLevelKeyVector lensInto(Lens lensInto, String[] keyValueStringArray, DataProtocolKey key) {
    int length = keyValueStringArray.length;
    Type[] keyTypeArray = new Type[length];
    DataProtocolKey[] keyArray = new DataProtocolKey[length];
    for (int i = 0; i < length; i++) {
      DataProtocolKey keyAtField = key.appendField(keyValueStringArray[i]);
      keyArray[i] = keyAtField;
      keyTypeArray[i] = lensLevelType(lensInto.getDataProtocol(), keyAtField);
    }

    return new LensLevelKeyVector<>(keyValueStringArray, keyTypeArray, keyArray);
  }

  @Override
  public boolean isImmutable() {
    return true;
  }

}
