/*
 * Stores keyed composite values (fields reachable by name) for the expression engine. It writes
 * them as bytes, checks their fields for lambdas and non-serializable types, serializes them as a
 * key list followed by the values, and parses braced JSON into an ImmutableDictionary. It also
 * keeps them "piecemeal" in a data protocol: each field is a Variant under key.appendField(name),
 * next to a synthetic [k] entry (the key list) and an [n] entry (1 when the whole value is null, 0
 * otherwise). The insert, update, delete and select paths must keep [k], [n] and the per-field
 * entries in step. Subclasses convert between T and parallel key/value arrays through asKeysValues
 * and fromKeysValuesInto.
 */
package com.torneno.core.expr.portable.storage;

import com.torneno.core.data.DefaultSession;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.FieldAddressable;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.ImmutableDictionaryJsonFriend;
import com.torneno.core.data.RecordField;
import com.torneno.core.data.RecordRelationshipReference;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AnnotationList;
import com.torneno.core.expr.Lex;
import com.torneno.core.expr.bind.serialization.ValueSerializer;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.portable.JsonConstants;
import com.torneno.core.expr.portable.JsonReader;
import com.torneno.core.expr.portable.JsonRuntimeException;
import com.torneno.core.expr.portable.KeysConfig;
import com.torneno.core.expr.portable.KeysOptimized;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.WithImmutabilityValidation;
import com.torneno.core.expr.portable.box.Box;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.portable.dataprotocol.DataProtocolKey;
import com.torneno.core.expr.portable.dataprotocol.DataProtocolRuntimeException;
import com.torneno.core.expr.portable.dataprotocol.KeyPrefs;
import com.torneno.core.expr.portable.dataprotocol.ReadDataProtocol;
import com.torneno.core.expr.portable.dataprotocol.WriteDataProtocol;
import com.torneno.core.expr.tree.Select;
import com.torneno.core.type.TypeCastException;
import com.torneno.core.util.ByteProcessingOutputStream;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Stream;

/**
 * Generic over the concrete field-addressable value. Most paths walk keys and values as parallel
 * arrays, so a field's key and its value always share an index.
 */
public abstract class StorageFieldAddressable<T extends FieldAddressable> extends StorageCompositeNullableAtom<T> {
  /**
   * Used in place of a stored key list that is present but null, so the key loops below run zero
   * times instead of failing.
   */
  protected static final String[] EMPTY_STRING_ARRAY=new String[] {};

  /**
   * Byte layout: an int field count, then for each field its key string followed by the Value's
   * own bytes. For fields a and b this gives 2, "a", bytes(a), "b", bytes(b).
   */
  @Override
  public void writeBytesOfValue(ByteProcessingOutputStream bpos, Type<T> type, T value){
    // The count comes from size() and the keys from keys(), so both must describe the same field
    // set for the loop to stay in range.
    int size = value.size();
    bpos.writeInt(size);
    for (int i = 0; i < size; i++){
      String key = value.keys().get(i);
      bpos.writeString(key);
      // Each value is looked up by its key rather than by its index, and immutability validation
      // is turned off for this read-only access.
      Value valueAtIndex = value.getValue(key, WithImmutabilityValidation.DISABLED);
      com.torneno.core.expr.portable.Value.writeBytes(bpos, valueAtIndex);
    }
  }

  /**
   * Returns true only if the value has at least one storage slot, and every slot and every array
   * element is non-null and holds only lambdas. A slot that is neither a Value nor a Value[] is
   * skipped and does not change the result.
   */
  @Override
  public boolean containsOnlyLambdas(T value) {
    if (value == null) {
      return false;
    }

    // A storage slot holds either a single Value or a Value[] for fields that keep several values.
    Object[] data = value.getFieldStorageValuesAsArray();
    if (data == null || data.length == 0) {
      // An object with no fields does not consist only of lambdas.
      return false;
    }

    // Any null slot or null array element makes the result false. The type scan below treats nulls
    // differently and skips them.
    for (Object o : data) {
      if (o == null) {
        return false;
      }
      if (o instanceof Value[] array) {
        for (Value v : array) {
          if (v == null || !v.containsOnlyLambdas()) {
            return false;
          }
        }
      } else if (o instanceof Value v) {
        if (!v.containsOnlyLambdas()) {
          return false;
        }
      }
    }
    // Reached only when no slot failed. An empty Value[] slot adds nothing and so counts as
    // passing.
    return true;
  }

  /**
   * The three type queries share one scan and differ only in which probe is applied to each field
   * Value.
   */
  @Override
  public Optional<Type> getNonSerializableType(T values, Type<T> type) {
    return getTypeThatApplies(values, type, Value::getNonSerializableType);
  }

  @Override
  public Optional<Type> getNonExternalizableType(T values, Type<T> type) {
    return getTypeThatApplies(values, type, Value::getNonExternalizableType);
  }

  @Override
  public Optional<Type> getNonPluginType(T values, Type<T> type) {
    return getTypeThatApplies(values, type, Value::getNonPluginType);
  }

  /**
   * Walks the storage slots in order and returns the first non-empty Optional the probe gives,
   * looking inside Value[] slots element by element. For slots [null, {v1, v2}, v3], null is
   * skipped, then v1, v2 and v3 are probed in turn until one reports a type. A null value or no
   * slots gives empty.
   */
  private Optional<Type> getTypeThatApplies(T value, Type<T> type, Function<com.torneno.core.expr.portable.Value, Optional<Type>> hasType) {
    if (value == null) {
      return Optional.empty();
    }

    Object[] data = value.getFieldStorageValuesAsArray();
    if (data == null || data.length == 0) {
      return Optional.empty();
    }

    // Null slots and null elements are skipped here, unlike containsOnlyLambdas, where they make
    // the result false.
    for (Object o : data) {
      if (o == null) {
        continue;
      }
      if (o instanceof Value[] array) {
        for (Value v : array) {
          if (v != null) {
            Optional<Type> typeThatAppliesOptional = hasType.apply(v);
            if (typeThatAppliesOptional.isPresent()) {
              return typeThatAppliesOptional;
            }
          }
        }
      } else if (o instanceof Value v) {
        Optional<Type> typeThatAppliesOptional = hasType.apply(v);
        if (typeThatAppliesOptional.isPresent()) {
          return typeThatAppliesOptional;
        }
      }
    }
    return Optional.empty();
  }

  //
  // ---- Composite Serialization ----
  //

  @Override
  public boolean isComposablySerialized() {
    // Returning true routes this type through serializeContents, which writes the children one by
    // one instead of as a single opaque value.
    return true;
  }

  // the serialized contents of a FieldAddressable are a list of keys followed by the values
  @Override
  public void serializeContents(ValueSerializer valueSerializer, com.torneno.core.expr.portable.Value value)
    throws ValueSerializer.SerializationException {
    // The raw storage is read out of the Value. Its size fixes how many field values are written
    // after the key list.
    @SuppressWarnings("unchecked")
    T storage = (T) value.getValue();
    int size = storage.size();
    // get the keys
    KeysOptimized keys = storage.keys();

    // serialize the keys
    com.torneno.core.expr.portable.Value <String[]> keyListValue = Type.LIST_OF_STRING.valueOf(keys.getKeys());
    // The key list goes first, as a LIST_OF_STRING value, so a reader can learn the field names
    // before it reads the same number of values in the same order.
    valueSerializer.writeValue(keyListValue);

    // serialize the values
    com.torneno.core.expr.portable.Value[] values = new com.torneno.core.expr.portable.Value[size];
    // Values are read by index, so their order must match keys.getKeys() for the key at position i
    // to pair with the value at position i.
    for (int i = 0; i < size; i++) {
      values[i] = storage.getValueAtIndex(i);
    }
    valueSerializer.writeMultipleValues(values);
  }


  /**
   * Passes the collecting set and the type filter down to every non-null field value. A null
   * composite adds nothing.
   */
  @Override
  public void gatherValuesOf(
      T value,
      Type type,
      Set usernames,
      Type typeToGather) {
    if (value != null){

      String[] keys = value.keys().getKeys();

      for (String key : keys){
        // Fields are read by key with validation off. Fields that are missing or null are skipped
        // rather than failing.
        com.torneno.core.expr.portable.Value <?> valueAtIndex = value.getValue(key, WithImmutabilityValidation.DISABLED);
        if (valueAtIndex != null){
          valueAtIndex.gatherValuesOf(usernames, typeToGather);
        }
      }
    }
  }

  /**
   * Rebuilds the value field by field. Each non-null field goes through its own type's storage
   * transformation and is wrapped back with that same type. Null fields stay null in the array
   * given to setAll.
   */
  @Override
  public T usernameUuidTransformation(T value, Type type, UserUuidTransformer uuidToUsernameMap){

    if (value == null){
      return value;
    }

    String[] keys = value.keys().getKeys();

    Value[] transformedValues = new Value[keys.length];
    // The session passed to setAll is the default session, not one taken from the caller.
    Session session = DefaultSession.getDefaultSession();
    for (int i = 0; i < keys.length; i++){
      transformedValues[i] = value.getValue(keys[i], WithImmutabilityValidation.DISABLED);
      if (transformedValues[i] != null){
        Type transformedType = transformedValues[i].getType();
        Storage storage = transformedType.getStorage();
        // The field's type is read before the transformation and used to rewrap the result, so a
        // field keeps its type even when its raw content changes.
        transformedValues[i] = transformedType.valueOf(storage.usernameUuidTransformation(transformedValues[i].getValue(), transformedType, uuidToUsernameMap));
      }
    }

    // The unchecked cast relies on setAll returning the same concrete kind as the input value.
    return (T) value.setAll(session, keys, transformedValues);
  }


  //
  // ---- JSON Serialization ----
  //
  private static ImmutableDictionary fromBracedJsonToImmutableDictionary(JsonReader jr, KeyToType keyToType, KeysConfig keysConfig) throws IOException {
    // Reads the first token after an opening brace that the caller has already consumed, then
    // hands it to the token-taking overload.
    Object jsonToken = jr.next();
    return fromBracedJsonToImmutableDictionary(jr, jsonToken, keyToType, keysConfig);
  }

  /**
   * Passing null as the excluded key means no entry is dropped, since a non-null key never equals
   * null.
   */
  static ImmutableDictionary fromBracedJsonToImmutableDictionary(JsonReader jr, Object jsonTokenParam, KeyToType keyToType, KeysConfig keysConfig) throws IOException {
    return fromBracedJsonToImmutableDictionaryExcluding(jr, jsonTokenParam, keyToType, keysConfig, null);
  }

  /**
   * Parses the rest of a braced object. The opening brace is already consumed and jsonTokenParam
   * is the first token inside it. With no keyToType, the first entry must be the type key, and its
   * integer value selects the Type that types every later field. Each other entry is parsed with
   * its field's storage, then must be followed by a comma or a closing brace. The excluded key is
   * parsed, which keeps the reader in position, but it is not stored.
   */
  static ImmutableDictionary fromBracedJsonToImmutableDictionaryExcluding(JsonReader jr, Object jsonTokenParam, KeyToType keyToType, KeysConfig keysConfig, String excludingKey) throws IOException {
    List<String> keys = new ArrayList<>();
    List<com.torneno.core.expr.portable.Value> values = new ArrayList<>();

    Object jsonToken = jsonTokenParam;
    // An immediate closing brace gives an empty dictionary at once. This early exit skips the
    // JsonConstants lookup and the keysConfig-aware construction at the end.
    if (JsonReader.CLOSE_BRACE.equals(jsonToken)) {
      return new ImmutableDictionary(new String[]{}, new com.torneno.core.expr.portable.Value[]{});
    }

    JsonConstants jsonConst = jr.getJsonConstants();
    String typeKey = jsonConst.getTypeKey();

    while (!JsonReader.CLOSE_BRACE.equals(jsonToken)) {

      // Every entry must start with a string key. A number or a brace in that position raises a
      // JSON error that names the token received.
      if (!(jsonToken instanceof String)) {
        throw JsonRuntimeException.receivedButExpected(jsonToken, "String key");
      }

      String key = (String) jsonToken;
      jr.expectKeyword(JsonReader.COLON);

      // With no type mapping yet, the object must open with the type entry. Any other first key is
      // rejected.
      if (keyToType == null) {
        if (!typeKey.equals(key)) {
          throw JsonRuntimeException.receivedButExpected(key, typeKey);
        }

        // The integer after the colon is mapped by Type.getType, and the resulting
        // KeyToTypeSupplier replaces keyToType, so later entries take the else branch.
        keyToType = new KeyToTypeSupplier(Type.getType(jr.nextInteger()));

        jsonToken = jr.next();

        // After the type entry, a closing brace ends the loop through the while condition, so
        // "{type-entry}" yields an empty dictionary of that type. A comma moves on to the next
        // key.
        if (!JsonReader.COMMA.equals(jsonToken) && !JsonReader.CLOSE_BRACE.equals(jsonToken)) {
          throw JsonRuntimeException.receivedButExpected(jsonToken, JsonReader.COMMA, JsonReader.CLOSE_BRACE);
        }

        if (JsonReader.COMMA.equals(jsonToken)) {
          jsonToken = jr.next();
        }
      } else {
        // The field's type comes from the mapping and the keys config, and that type's storage
        // parses the JSON value.
        Type typeOfKeyedValue = keyToType.getType(keysConfig, key);
        // Parsing happens before the exclusion check on purpose: skipping it for the excluded key
        // would leave the reader inside that key's value.
        Object storageValue = typeOfKeyedValue.getStorage().fromJson(typeOfKeyedValue, jr);

        // Skip the excluded key
        if (!key.equals(excludingKey)) {
          keys.add(key);
          com.torneno.core.expr.portable.Value value = keyToType.valueOf(typeOfKeyedValue, storageValue);
          values.add(value);
        }

        // Each value must be followed by a comma, which continues with the next key, or a closing
        // brace, which ends the object. Anything else throws.
        jsonToken = jr.next();

        if (JsonReader.COMMA.equals(jsonToken)) {
          jsonToken = jr.next();
        } else if (JsonReader.CLOSE_BRACE.equals(jsonToken)) {
          break;
        } else {
          throw JsonRuntimeException.receivedButExpected(jsonToken, JsonReader.COMMA, JsonReader.CLOSE_BRACE);
        }
      }
    }

    // Keys and values come out as parallel arrays in JSON order and go through the JSON-aware
    // factory with the keys config.
    return ImmutableDictionaryJsonFriend.ofImmutableDictionaryFromJson(keys.toArray(new String[keys.size()]), values.toArray(new com.torneno.core.expr.portable.Value [values.size()]), keysConfig);
  }

  /**
   * Reads one token. JSON null gives null and an open brace gives an ImmutableDictionary. A number
   * or string token is returned as is, not wrapped, so callers must handle an Object that may not
   * be a dictionary.
   */
  public static Object fromJsonToImmutableDictionary(JsonReader jr, KeyToType keyToType, KeysConfig keysConfig) throws IOException {
    Object jsonToken = jr.next();

    if (JsonReader.NULL.equals(jsonToken)) {
      return null;
    }
    if (JsonReader.OPEN_BRACE.equals(jsonToken)) {
      return fromBracedJsonToImmutableDictionary(jr, keyToType, keysConfig);
    }
    if (jsonToken instanceof Number) {
      return jsonToken;
    }
    if (jsonToken instanceof String) {
      return jsonToken;
    }
    throw JsonRuntimeException.receivedButExpected(jsonToken, JsonReader.COMMA, JsonReader.CLOSE_BRACE);
  }

  /**
   * Flattens the field values and everything nested under them into one stream. A Value holding
   * null storage gives an empty stream.
   */
  @Override
  public Stream<com.torneno.core.expr.portable.Value> streamDescendantValues(com.torneno.core.expr.portable.Value<T> value) {
    T fieldAddressableValue = value.getValue();
    if (fieldAddressableValue != null) {
      return com.torneno.core.expr.portable.Value.streamValuesAndDescendantValues(fieldAddressableValue.getFieldsAsList());
    }

    return Stream.empty();
  }

  /**
   * Turns the right-hand side of an indexed update into one Value per index. It must be a list
   * type with exactly as many elements as updateIndices. Each element is wrapped with the list's
   * element type. Three indices with a three-integer list give three integer Values. Two indices
   * with a three-element list throw an error carrying 2 and 3.
   */
  protected Value[] getUpdateListAsValueArray(Value<? extends FieldAddressable> value, Object[] updateIndices, Value valuesToAssign) {
    Type assignValueType = valuesToAssign.getType();

    // A scalar assigned across several field indices is rejected, with the container's type name
    // in the error.
    if(!assignValueType.isListType()) {
      throw new ExpressionRuntimeException(ErrorCode.INVALID_FIELD_ADDRESSABLE_UPDATE_LIST_INDEXING_SCALAR_VALUE,value.getType().getTypeName());
    }

    // List storage is taken to be an Object[], one slot per element.
    Object[] assignObjectArray = (Object[]) valuesToAssign.getValue();

    if (assignObjectArray.length != updateIndices.length) {
      throw new ExpressionRuntimeException(
        ErrorCode.INVALID_FIELD_ADDRESSABLE_LIST_UPDATE_INDICES_NOT_BIJECTIVE,
        value.getType().getTypeName(),updateIndices.length,assignObjectArray.length);
    }

    Value[] assignValueArray = new Value[assignObjectArray.length];
    // typeOf gives the element type of the list type, so every element is wrapped with the same
    // scalar type.
    Type assignValueScalarType = assignValueType.typeOf();
    for (int i=0; i<assignValueArray.length; i++){
      assignValueArray[i] = assignValueScalarType.valueOf(assignObjectArray[i]);
    }

    return assignValueArray;
  }

  /**
   * Rewrites a stored composite as the record type castTo. The old per-field entries and both
   * synthetics are deleted first, then one entry is written for every castTo field: from the value
   * when it has that key, otherwise the field type's default. For value {a, b} cast to a record
   * with fields a and c, a is copied, c gets its default, and b is deleted and not rewritten.
   */
  private void processPiecemealMapFromRecord(WriteDataProtocol writeDataProtocol, KeyPrefs keyPrefs, DataProtocolKey key, Type type, Type castTo, T storageValue, AnnotationList annotations) {
    // The deletion uses the value's own keys, not the stored [k], so only entries named by the
    // incoming value are cleared.
    deleteUndulySynthetics(writeDataProtocol, keyPrefs, key, storageValue);

    KeysOptimized typeKeys = storageValue.keys();
    KeysOptimized castKeys = castTo.keys();

    // The loop runs over the target record's keys, so the written layout follows castTo, not the
    // source value.
    int length = castKeys.size();
    for (int i=0; i<length;i++){
      // A matched field is written with its source type as the from-type and castTo's field type
      // as the target, so its own storage converts it.
      if(typeKeys.contains(castKeys.get(i))) {
        int index = typeKeys.getKeyIndexCaseSensitive(castKeys.get(i));
        storageValue.getValueAtIndex(index).getType().getStorage().insertPiecemeal(writeDataProtocol, keyPrefs,
            key.appendField(castTo.getKey(i)), storageValue.getValueAtIndex(index).getType(), castTo.getKeyType(i),
            storageValue.getValueAtIndex(index).getValue(), annotations);
      } else {
        // A field missing from the value is filled with the default of castTo's field type, so
        // every record field gets an entry.
        castTo.getKeyType(i).getStorage().insertPiecemeal(writeDataProtocol, keyPrefs,
            key.appendField(castTo.getKey(i)), castTo.getKeyType(i), castTo.getKeyType(i),
            castTo.getKeyType(i).getDefault().getValue(), annotations);
      }
    }
    // [n] was deleted above, so a plain insert can mark the value as present. No [k] is written on
    // this path.
    writeDataProtocol.insert(key.appendSynthetic("n"), Type.BOOLEAN, 0, annotations);
  }

  /**
   * Three paths. A requested string index turns into a partial upsert with insert semantics, which
   * rejects keys that already exist. A null value writes only [n]=1 and an empty [k]. A non-null
   * value is either cast and handed to the target type's storage, or stored field by field as
   * Variants followed by [k] and [n]=0.
   */
  protected <PT> void insertPiecemealMap(WriteDataProtocol writeDataProtocol, KeyPrefs keyPrefs, DataProtocolKey key, Type<PT> type, Type castTo, PT storageValue, AnnotationList annotations) {
    // specifying the desired keys (strings) of the map
    // will cause the map to be updated (not the whole value inserted)
    // with only the desired keys
    if (key.hasRequestedStringOrStringArrayIndex()){
      // verify if keys are already present, if so, raise error for inserts
      upsertPiecemealValueMapFromStringOrStringArray(writeDataProtocol, keyPrefs, key, type, castTo, storageValue, annotations, true, Lex.Token.ASSIGN, DefaultSession.getDefaultSession());
      return;
    }

    // The null value is kept as markers only. No field entries are written, so a later select sees
    // [n] first and stops.
    if (storageValue == null) {

      // Special case: inserting a null Map value, which is a Map value with a flag set
      // indicating it is null
      //
      // So, now we insert a true value at [n]
      // That will let us record the fact that the value is
      // present but null
      writeDataProtocol.upsert(key.appendSynthetic("n"), Type.BOOLEAN, 1, annotations);
      writeDataProtocol.upsert(key.appendSynthetic("k"), Type.LIST_OF_STRING, new String [] {}, annotations);

    } else {
      // Past the null check, PT storage is the concrete field-addressable type T.
      @SuppressWarnings("unchecked") T value = (T) storageValue;
      // When castTo differs from the value's type, the value becomes a Map, Dictionary, record or
      // Variant and that type's storage takes over. Any other target throws TypeCastException.
      if (!type.equals(castTo)) {
        // The value is being cast to a different type
        if (castTo.equals(Type.MAP)){

          // The one-argument asKeysValues skips nulls, so a cast to Map or Dictionary drops null
          // fields. The same-type path below keeps them.
          KeysValues keysAndValues = asKeysValues(value);
          String[] keys = keysAndValues.getKeys();
          Value[] values = keysAndValues.getValues();
          // The Map branch builds an ImmutableDictionary and the Dictionary branch builds a
          // Dictionary. Both are passed with matching from and to types, so the target storage
          // does a plain insert.
          ImmutableDictionary valueAsMap = new ImmutableDictionary(keys, values);
          castTo.getStorage().insertPiecemeal(writeDataProtocol, keyPrefs, key, Type.MAP, Type.MAP, valueAsMap, annotations);
        } else if (castTo.equals(Type.DICTIONARY)){

          KeysValues keysAndValues = asKeysValues(value);
          String[] keys = keysAndValues.getKeys();
          Value[] values = keysAndValues.getValues();
          Dictionary valueAsDictionary = new Dictionary(keys, values);
          castTo.getStorage().insertPiecemeal(writeDataProtocol, keyPrefs, key, Type.DICTIONARY, Type.DICTIONARY, valueAsDictionary, annotations);
        } else if(castTo.getStorage().isRecord()) {
          processPiecemealMapFromRecord(writeDataProtocol, keyPrefs, key, type, castTo, value, annotations);
        } else if(castTo.equals(Type.VARIANT)) {
          // we need to manually construct the Variant object
          Variant variantValue = new Variant(type.valueOf(storageValue));
          Type.VARIANT.getStorage().insertPiecemeal(writeDataProtocol, keyPrefs, key, Type.VARIANT, Type.VARIANT, variantValue, annotations);
        } else {
          throw new TypeCastException(castTo, type, "CastInvalid and cannot be broken down for insert");
        }
      } else {
        // The value keeps its own type
        // Decompose via fields
        KeysValues keysAndValues = asKeysValues(value, false);

        // Built with nulls kept, so for fields a=1 and b=null both a and b are stored and [k]
        // becomes [a, b].
        String[] keys = keysAndValues.getKeys();
        Value[] values = keysAndValues.getValues();

        int length = keys.length;
        for (int i=0;i<length; i++){
          com.torneno.core.expr.portable.Value fieldValue = values[i];
          DataProtocolKey fullKey = key.appendField(keys[i]);

          // we need to manually construct the Variant object
          Variant field;
          // A missing value, or one with no type, is stored as a NULL Variant, so its key still
          // has an entry that matches its place in [k].
          if(fieldValue != null && fieldValue.getType() != null) {
            field = new Variant(fieldValue.getType().valueOf(fieldValue.getValue()));
          } else {
            field = new Variant(Type.NULL.valueOf(null));
          }

          Type.VARIANT.getStorage().insertPiecemeal(writeDataProtocol, keyPrefs, fullKey, Type.VARIANT, Type.VARIANT, field, annotations);
        }
        // [k] is written after the fields and lists them in the same order. [n]=0 marks a present,
        // non-null composite.
        writeDataProtocol.upsert(key.appendSynthetic("k"), Type.LIST_OF_STRING, keys, annotations);
        writeDataProtocol.upsert(key.appendSynthetic("n"), Type.BOOLEAN, 0, annotations);
      }
    }
  }

  // allows updatePiecemealMap to use update operations for records where fields that exist need to be updated and the
  // fields that do not exist need to be inserted
  private <PT> void processUpdatePiecemeal(WriteDataProtocol writeDataProtocol, KeyPrefs keyPrefs, DataProtocolKey key, Type<PT> type, Type castTo, PT storageValue, AnnotationList annotations, String[] keys, Value[] values, boolean isMap){
    // Routes a cast update. A record target rewrites the whole layout. A record source going to
    // Map or Dictionary is deleted and inserted fresh. Other Map or Dictionary sources are updated
    // in place. A Variant target wraps the value and updates it. Anything else throws
    // TypeCastException.
    if (castTo.getStorage().isRecord()){
      processPiecemealMapFromRecord(writeDataProtocol, keyPrefs, key, type, castTo, (T)storageValue, annotations);
    } else if (isMap){
      // isMap is computed by the caller from castTo being MAP, so this branch always targets Map
      // storage.
      if (type.getStorage().isRecord()){
        // if the underlying value is a record, then it can be treated like an insert
        // Map type must be ensured first
        castTo.getStorage().deletePiecemeal(writeDataProtocol, keyPrefs, key, type);
        castTo.getStorage().insertPiecemeal(writeDataProtocol, keyPrefs, key, Type.MAP, Type.MAP, storageValue, annotations);
      } else {
        // The keys and values here are the null-skipping arrays from the caller, so null fields
        // are not part of the new Map.
        ImmutableDictionary newValue = new ImmutableDictionary(keys, values);
        castTo.getStorage().updatePiecemeal(writeDataProtocol, keyPrefs, key, Type.MAP, Type.MAP, newValue , annotations);
      }
    } else {
      if (type.getStorage().isRecord()){
        // if the underlying value is a record, then it can be treated like an insert
        // Dictionary type must be ensured first
        castTo.getStorage().deletePiecemeal(writeDataProtocol, keyPrefs, key, type);
        castTo.getStorage().insertPiecemeal(writeDataProtocol, keyPrefs, key, Type.DICTIONARY, Type.DICTIONARY, storageValue, annotations);
      } else if (castTo.equals(Type.DICTIONARY)){
        Dictionary newValue = new Dictionary(keys, values);
        castTo.getStorage().updatePiecemeal(writeDataProtocol, keyPrefs, key, Type.DICTIONARY, Type.DICTIONARY, newValue, annotations);
      } else if(castTo.equals(Type.VARIANT)) {
        // we need to manually construct the Variant object
        Variant variantValue = new Variant(type.valueOf(storageValue));
        // The whole composite is wrapped as a single Variant and updated at the base key, not
        // field by field.
        Type.VARIANT.getStorage().updatePiecemeal(writeDataProtocol, keyPrefs, key, Type.VARIANT, Type.VARIANT, variantValue, annotations);
      } else {
        throw new TypeCastException(castTo, type, "CastInvalid and cannot be broken down for update");
      }
    }
  }

  /**
   * Writes each field as a Variant under key.appendField(name). Keys in insertKeys are inserted
   * and all others are updated, so the caller must list exactly the keys that have no stored entry
   * yet. Null values or null types become NULL Variants.
   */
  private void insertUpdateVariant(WriteDataProtocol writeDataProtocol, KeyPrefs keyPrefs, DataProtocolKey key, AnnotationList annotationList , String[] keys, Value[] values, Set<String> insertKeys){
    int length = keys.length;
    for (int i=0;i<length; i++){
      String updateKey = keys[i];
      com.torneno.core.expr.portable.Value fieldValue = values[i];
      DataProtocolKey fullKey = key.appendField(updateKey);

      // we need to manually construct the Variant object
      Variant field = new Variant(fieldValue != null && fieldValue.getType() != null ?
          fieldValue.getType().valueOf(fieldValue.getValue()) :
          Type.NULL.valueOf(null));

      // insertKeys is built by updatePiecemealMap from the stored [k]. A key missing from both
      // goes through update.
      if (insertKeys.contains(updateKey)){
        Type.VARIANT.getStorage().insertPiecemeal(writeDataProtocol, keyPrefs, fullKey, Type.VARIANT, Type.VARIANT, field, annotationList);
      } else {
        Type.VARIANT.getStorage().updatePiecemeal(writeDataProtocol, keyPrefs, fullKey, Type.VARIANT, Type.VARIANT, field, annotationList);
      }
    }
  }

  /**
   * A requested string index turns into a partial upsert with update semantics, which requires
   * each key to exist, and passes the operator on. Otherwise only ASSIGN is allowed. A null value
   * clears every listed field and sets the markers. A same-type value is diffed against the stored
   * [k]. For stored [a, b] and new [b, c], a is deleted, b updated, c inserted, and [k] becomes
   * [b, c].
   */
  protected <PT> void updatePiecemealMap(WriteDataProtocol writeDataProtocol, KeyPrefs keyPrefs, DataProtocolKey key, Type<PT> type, Type castTo, PT storageValue, AnnotationList annotations, Lex.Token operator, Session session) {

    if (key.hasRequestedStringOrStringArrayIndex()){
      upsertPiecemealValueMapFromStringOrStringArray(writeDataProtocol, keyPrefs, key, type, castTo, storageValue, annotations, false, operator, session);
      return;
    }

    // Compound operators such as += only reach field storage through the requested-index path. A
    // whole-map update accepts nothing but plain assignment.
    if (operator != Lex.Token.ASSIGN){
      throw new DataProtocolRuntimeException("Cannot update, key [" + key + "], cannot perform " + operator + " on maps or dictionaries");
    }

    // The existing key list is read before any writes, since the writes below change [k].
    Box<String[]> existingKeysAvailable = writeDataProtocol.select(key.appendSynthetic("k"), Type.LIST_OF_STRING);

    // A null update flips [n] to 1, empties [k] and deletes every previously listed field, so no
    // orphaned field entries stay behind the null marker.
    if (storageValue == null) {

      // Special case: updating to a null Map value, which is a Map value with a flag set
      // indicating it is null
      //
      // We need to set true at [n]
      // But now, we may be up against existing values
      // Previous values must be deleted and
      // the indexes should be updated
      //
      writeDataProtocol.update(key.appendSynthetic("n"), Type.BOOLEAN, 1, annotations);
      writeDataProtocol.update(key.appendSynthetic("k"), Type.LIST_OF_STRING, new String [] {}, annotations);

      // With no stored keys, or a null key list, there are no field entries to delete.
      if (!existingKeysAvailable.isNullOrEmpty()){
        String[] existingKeys = existingKeysAvailable.openNonNullable();
        for (String existingKey: existingKeys){
          Type.VARIANT.getStorage().deletePiecemeal(writeDataProtocol, keyPrefs, key.appendField(existingKey), Type.VARIANT);
        }
      }

    } else {
      @SuppressWarnings("unchecked") T value = (T) storageValue;
      // A cast update uses the null-skipping key/value arrays and hands off routing to
      // processUpdatePiecemeal.
      if (!type.equals(castTo)) {
        // the value is being cast to another type
        KeysValues keysAndValues = asKeysValues(value);
        String[] keys = keysAndValues.getKeys();
        Value[] values = keysAndValues.getValues();
        processUpdatePiecemeal(writeDataProtocol, keyPrefs, key, type, castTo, storageValue, annotations, keys, values, castTo.equals(Type.MAP));
      } else {
        // The same-type update keeps null fields, matching how insertPiecemealMap stored them.
        KeysValues keysAndValues = asKeysValues(value, false);
        String[] keys = keysAndValues.getKeys();
        Value[] values = keysAndValues.getValues();

        // Stays empty when the select box is empty, so in that case every field is passed to
        // updatePiecemeal.
        Set<String> insertKeys = new HashSet<>();

        // The diff runs only when the box holds something. A null key list counts as no existing
        // keys, so every new key is inserted.
        if (!existingKeysAvailable.isEmpty()){
          Set<String> existingKeysSet = new HashSet<String>();
          String[] existingKeys = existingKeysAvailable.isNull() ? EMPTY_STRING_ARRAY : existingKeysAvailable.openNonNullable();
          existingKeysSet.addAll(Arrays.asList(existingKeys));

          Set<String> updateKeysSet = new HashSet<String>();
          updateKeysSet.addAll(Arrays.asList(keys));

          // Stored fields missing from the new value are deleted before any writes, so the entries
          // left match the new [k].
          for (String existingKey: existingKeys){
            if (!updateKeysSet.contains(existingKey)){
              Type.VARIANT.getStorage().deletePiecemeal(writeDataProtocol, keyPrefs, key.appendField(existingKey), Type.VARIANT);
            }
          }

          // New keys not yet stored are marked for insert. Shared keys fall through to update in
          // insertUpdateVariant.
          for (String updateKey: updateKeysSet){
            if (!existingKeysSet.contains(updateKey)){
              insertKeys.add(updateKey);
            }
          }
        }
        // The fields are written before [k] and [n] are updated, in the new value's key order.
        insertUpdateVariant(writeDataProtocol, keyPrefs, key, annotations, keys, values, insertKeys);
        writeDataProtocol.update(key.appendSynthetic("k"), Type.LIST_OF_STRING, keys, annotations);
        writeDataProtocol.update(key.appendSynthetic("n"), Type.BOOLEAN, 0, annotations);
      }
    }
  }

  /**
   * Default conversion skips null fields. The cast paths in this class use it, while the same-type
   * paths call the two-argument form with false.
   */
  public KeysValues asKeysValues(T value) {
    return asKeysValues(value, true);
  }


  /**
   * Callers pass skipNulls true when converting to another type and false when storing a value of
   * its own type field by field.
   */
  public abstract KeysValues asKeysValues(T value, boolean skipNulls);


  /**
   * Deletes the field entries named by the value's own keys, then [k] and [n]. Entries stored
   * under other keys are not touched.
   */
  private void deleteUndulySynthetics(WriteDataProtocol writeDataProtocol, KeyPrefs keyPrefs, DataProtocolKey key, T storageValue){
    String[] keys = storageValue.keys().getKeys();
    int length = keys.length;
    for (int i=0;i<length; i++){
      Type.VARIANT.getStorage().deletePiecemeal(writeDataProtocol, keyPrefs, key.appendField(keys[i]), Type.VARIANT);
    }
    // Deleting both markers is what lets processPiecemealMapFromRecord insert [n] afterwards
    // instead of updating it.
    writeDataProtocol.deleteKeyOfType(key.appendSynthetic("k"), Type.LIST_OF_STRING);
    writeDataProtocol.deleteKeyOfType(key.appendSynthetic("n"), Type.BOOLEAN);
  }

  /**
   * A requested string index removes just those fields. Otherwise every field listed in the stored
   * [k] is deleted, followed by both markers.
   */
  protected <PT> void deletePiecemealMap(WriteDataProtocol writeDataProtocol, KeyPrefs keyPrefs, DataProtocolKey key, Type<PT> type) {

    if (key.hasRequestedStringOrStringArrayIndex()){
      deletePiecemealValueMapFromStringOrStringArray(writeDataProtocol, keyPrefs, key, type);
      return;
    }

    // The stored key list is the only record of which field entries exist, so it is read before
    // anything is deleted.
    Box<String[]> existingKeysAvailable = writeDataProtocol.select(key.appendSynthetic("k"), Type.LIST_OF_STRING);

    if (!existingKeysAvailable.isNullOrEmpty()){
      String[] existingKeys = existingKeysAvailable.openNonNullable();
      for (String existingKey : existingKeys) {
        Type.VARIANT.getStorage().deletePiecemeal(writeDataProtocol, keyPrefs, key.appendField(existingKey), Type.VARIANT);
      }
    }

    // always delete the synthetic [n] and [k] keys
    writeDataProtocol.deleteKeyOfType(key.appendSynthetic("n"), Type.BOOLEAN);
    writeDataProtocol.deleteKeyOfType(key.appendSynthetic("k"), Type.LIST_OF_STRING);
  }

  /**
   * Unwraps the Variant that each field is stored as into a Value of the Variant's inner type. A
   * null Value, or a Variant with no type, becomes a NULL value. A Value that does not hold a
   * Variant is returned unchanged.
   */
  private Value devariant(com.torneno.core.expr.portable.Value value) {
    if (value == null) {
      return Type.NULL.valueOf(null);
    } else if (value.getValue() instanceof Variant) {
      Variant variant = (Variant) value.getValue();
      Type type = variant.getType();
      if (type != null) {
        return type.valueOf(variant.getValue());
      } else {
        return Type.NULL.valueOf(null);
      }
    } else {
      return value;
    }
  }

  /**
   * Rebuilds a stored composite. [n] is checked first, and when it evaluates as set the result is
   * a null value of the requested type. Otherwise [k] must exist, and each listed field is read as
   * a Variant, unwrapped, and assembled by fromKeysValuesInto. A requested string index limits the
   * read to those fields.
   */
  protected Value selectPiecemealValueMap(ReadDataProtocol readDataProtocol, KeyPrefs keyPrefs, DataProtocolKey key, Type type, Session session) {
    // Checking [n] first lets a null composite, stored with an empty [k], come back as null rather
    // than as an empty value.
    Box<Integer> nullMarker = readDataProtocol.select(key.appendSynthetic("n"), Type.BOOLEAN);
    if (evaluateNullBox(nullMarker)){
      return type.valueOf(null);
    }

    Box<String[]> keysAvailable = readDataProtocol.select(
        key.appendSynthetic("k"),
        Type.LIST_OF_STRING);

    // An empty box means [k] was never written, so the composite is treated as corrupt or absent
    // and an error is thrown.
    if (keysAvailable.isEmpty()){
      throw new DataProtocolRuntimeException("Could not retrieve [k] of [" + key + "], due to null value");
    }

    // A null key list reads as no fields, which gives an empty composite.
    String[] keys = keysAvailable.isNull() ? EMPTY_STRING_ARRAY : keysAvailable.openNonNullable();

    if (key.hasRequestedStringOrStringArrayIndex()){
      return selectPiecemealValueMapFromStringOrStringArray(readDataProtocol, keyPrefs, key, type, session, keys);
    } else {
      // Values are read in [k] order, so the arrays passed to fromKeysValuesInto stay parallel.
      int length = keys.length;
      Value[] values = new Value[length];
      for (int i=0; i<length;i++){
        values[i] = devariant(Type.VARIANT.getStorage().selectPiecemealValue(readDataProtocol, keyPrefs, key.appendField(keys[i]), Type.VARIANT, session));
      }

      return fromKeysValuesInto(keys, values, type, session);
    }
  }

  /**
   * Builds the typed result from parallel key and value arrays. The select path passes the key
   * order stored in [k].
   */
  public abstract Value<T> fromKeysValuesInto(String[] keys, Value [] values, Type type, Session session);

  /**
   * Reads a subset of a stored composite. The keys stored in [k] decide which requested names have
   * entries. A String[] index gives a Dictionary or ImmutableDictionary keyed in the requested
   * order, with NULL for unknown keys. A single name gives just that field. For stored [a, b] and
   * request [b, x], the result is {b: stored b, x: null}.
   */
  private Value selectPiecemealValueMapFromStringOrStringArray(ReadDataProtocol readDataProtocol, KeyPrefs keyPrefs, DataProtocolKey baseKey, Type type, Session session, String[] keys) {
    Set<String> validKeys = new HashSet<>();
    validKeys.addAll(Arrays.asList(keys));
    // The requested index sits on the incoming key and is removed below, so field entries are
    // addressed from the base composite key.
    Select.SelectIndex requestedIndex = baseKey.getRequestedIndex();
    com.torneno.core.expr.portable.Value requestedIndexValue = requestedIndex.getIndexValue();
    Object requestedIndexObject = requestedIndexValue.getValue();
    DataProtocolKey key = baseKey.removeRequestedIndex();
    // Unknown names are answered with NULL instead of being read, so a missing field entry is
    // never fetched.
    if (requestedIndexObject instanceof String[] keysToFetch) {
      int length = keysToFetch.length;
      Value[] values = new Value[length];
      for (int i=0; i<length; i++){
        String keyToFetch = keysToFetch[i];
        if (validKeys.contains(keyToFetch)){
          values[i] = devariant(Type.VARIANT.getStorage().selectPiecemealValue(readDataProtocol, keyPrefs, key.appendField(keyToFetch), Type.VARIANT, session));
        } else {
          values[i] = Type.NULL.valueOf(null);
        }
      }
      // The result keeps every requested name, including unknown ones, so its size always equals
      // the request length.
      if (Type.DICTIONARY.equals(type)) {
        return type.valueOf(new Dictionary(keysToFetch, values));
      } else {  // since selecting a sublist of fields, this is most likely a group type, so use immutableDictionary
        return type.valueOf(new ImmutableDictionary(keysToFetch, values));
      }
    }
    // A RecordField maps to "v_" plus its uuid through piecemealKey. A RecordField with no uuid
    // gives a null key, which is never in the set and so gives NULL.
    if (requestedIndexObject instanceof String || requestedIndexObject instanceof RecordField) {
      String keyToFetch = piecemealKey(requestedIndexObject);
      if (validKeys.contains(keyToFetch)){
        return devariant(Type.VARIANT.getStorage().selectPiecemealValue(readDataProtocol, keyPrefs, key.appendField(keyToFetch), Type.VARIANT, session));
      } else {
        return Type.NULL.valueOf(null);
      }
    } else if (requestedIndexObject instanceof RecordRelationshipReference) {
      // A relationship reference skips the [k] check and reads directly under its uuid with the
      // storage of its top type.
      String rlUuid = ((RecordRelationshipReference) requestedIndexObject).getUuid();
      Type rlType = ((RecordRelationshipReference) requestedIndexObject).getTopType();
      return rlType.getStorage().selectPiecemealValue(readDataProtocol, keyPrefs, key.appendField(rlUuid), rlType, session);
    } else {
      throw baseKey.unexpectedIndex(requestedIndexObject, "String or String[]");
    }
  }

  /**
   *
   * @param writeDataProtocol the writeDataProtocol API
   * @param keyPrefs the KeyPrefs extracted from the ContextDataSource
   * @param key the dataProtocol key of the fieldAddressable value, without the requested index
   * @param mapKey the current field of the fieldAddressable that is being considered
   * @param castTo the type of the data that is being cast to (at this level of the fieldAddressable)
   * @param field the data to be upserted
   * @param annotationList annotations of the original function address
   * @param isInsert whether to insert or update the piecemealvalue
   * @param existingKeySet set of current keys, to which mapKey is added
   * @param operator the operator with which the value is being upserted
   * @param session the session
   */
  protected void upsertSinglePiecemealValue(WriteDataProtocol writeDataProtocol, KeyPrefs keyPrefs, DataProtocolKey key, String mapKey, Type castTo,
                                   Variant field, AnnotationList annotationList, boolean isInsert, Set<String> existingKeySet, Lex.Token operator, Session session) {
    // The field entry sits one level under the base key, named by mapKey.
    DataProtocolKey newKey = key.appendField(mapKey);
    // Both branches record mapKey in existingKeySet, which the caller later writes back as [k].
    // Insert ignores the operator and session, and update forwards them.
    if (isInsert) {
      Type.VARIANT.getStorage().insertPiecemeal(writeDataProtocol, keyPrefs, newKey, Type.VARIANT, castTo, field, annotationList);
      existingKeySet.add(mapKey);
    } else {
      Type.VARIANT.getStorage().updatePiecemeal(writeDataProtocol, keyPrefs, newKey, Type.VARIANT, castTo, field, annotationList, operator, session);
      existingKeySet.add(mapKey);
    }
  }

  // This will get the castTo type, which at the level of the ValueStorage, is just this fieldAddressable's value type
  protected Type getCastToType(WriteDataProtocol writeDataProtocol, DataProtocolKey key, String mapKey, Type fieldValueType) {
    // Returns the field's own type unchanged. The protocol, key and mapKey arguments are not used
    // here.
    return fieldValueType;
  }

  /**
   *
   * @param requestedIndexObject a single RequestedIndexObject
   * @return the Key to be used for a piecemeal Operation
   */
  protected String piecemealKey(Object requestedIndexObject) {
    // A plain string is used as the key directly. A RecordField becomes "v_" plus its uuid, so a
    // field with uuid u1 is stored under "v_u1". Anything else, or a RecordField without a uuid,
    // gives null.
    if (requestedIndexObject instanceof String) {
      return (String) requestedIndexObject;
    } else if (requestedIndexObject instanceof RecordField) {
      String provisionalKeyToFetch = ((RecordField) requestedIndexObject).getUuid();
      return provisionalKeyToFetch != null ? "v_" + provisionalKeyToFetch : null;
    }
    else {
      return null;
    }
  }

  /**
   *
   * @param requestedIndexObject the RequestedIndex from which to derive the piecemealKeys
   * @return the Keys to be used for piecemeal operations
   */
  protected String[] piecemealKeys(Object requestedIndexObject) {
    // A String[] is returned as the same array. A RecordField[] is mapped one element at a time
    // through piecemealKey, and any other object gives null.
    if (requestedIndexObject instanceof String[]) {
      return (String[]) requestedIndexObject;
    } else if (requestedIndexObject instanceof RecordField[]){

      RecordField[] source = (RecordField[])requestedIndexObject;
      int length = source.length;

      String[] result = new String[length];
      for(int i=0;i<length;i++) {
        result[i] = piecemealKey(source[i]);
      }
      return result;
    } else {
      return null;
    }
  }

  /**
   * Applies an insert or update to only the requested fields, then rewrites [k] and [n]. With a
   * key list, every key is checked before any write: an insert fails on a key that exists, unless
   * the base key has more indices; an update fails on a missing key. Each named field is read from
   * the assigned value. With a single key, the whole assigned value is stored as that one field.
   */
  protected <PT> void upsertPiecemealValueMapFromStringOrStringArray(WriteDataProtocol writeDataProtocol, KeyPrefs keyPrefs, DataProtocolKey key, Type<PT> type, Type castTo,
                                                        PT storageValue, AnnotationList annotationList, boolean isInsert, Lex.Token operator, Session session) {
    Select.SelectIndex requestedIndex = key.getRequestedIndex();
    com.torneno.core.expr.portable.Value requestedIndexValue = requestedIndex.getIndexValue();

    Object requestedIndexObject = requestedIndexValue.getValue();
    // Existing keys are read under the base key, which has the requested index removed, because
    // that is where the composite's [k] lives.
    DataProtocolKey baseKey = key.removeRequestedIndex();
    Box<String[]> existingKeysAvailable = writeDataProtocol.select(baseKey.appendSynthetic("k"), Type.LIST_OF_STRING);
    // present is false for both a missing and an empty [k], so the final marker writes use insert
    // in those cases.
    boolean present = !existingKeysAvailable.isNullOrEmpty();
    String[] existingKeys = present ? existingKeysAvailable.openNonNullable() : EMPTY_STRING_ARRAY;
    HashSet<String> existingKeySet = new HashSet<String>();
    existingKeySet.addAll(Arrays.asList(existingKeys));

    // Field keys may come as strings or as RecordFields that piecemealKeys turns into
    // "v_"-prefixed uuids.
    if (requestedIndexObject instanceof String[] || requestedIndexObject instanceof RecordField[]) {
      String[] keysToUpsert = piecemealKeys(requestedIndexObject);
      int length = keysToUpsert.length;
      for (int i=0; i<length; i++){
        String keyToUpsert = keysToUpsert[i];
        boolean containsKeyToUpsert = existingKeySet.contains(keyToUpsert);

        // The whole key list is checked first, so one bad key raises an error before any field is
        // written.
        if (isInsert){
          if (containsKeyToUpsert && !baseKey.hasRequestedIndices()){
            throw new DataProtocolRuntimeException("key[" + keysToUpsert[i] + "] already exists");
          }
        } else {
          if (!containsKeyToUpsert){
            throw new DataProtocolRuntimeException("key[" + keysToUpsert[i] + "] doesn't exist");
          }
        }
      }
      // On this path the assigned value must itself be field-addressable, and each requested key
      // is looked up in it by the same name.
      @SuppressWarnings("unchecked") T value = (T) storageValue;
      for (int i=0; i<length; i++){
        Value fieldValue = value.getValue(keysToUpsert[i]);

        Variant field = new Variant(fieldValue != null && fieldValue.getType() != null ? fieldValue.getType().valueOf(fieldValue.getValue()) : Type.NULL.valueOf(null));

        // The cast target comes from the hook, which by default keeps the Variant's inner type.
        Type castToType = getCastToType(writeDataProtocol, baseKey, keysToUpsert[i], field.getType());
        upsertSinglePiecemealValue(writeDataProtocol, keyPrefs, baseKey, keysToUpsert[i], castToType, field, annotationList, isInsert, existingKeySet, operator, session);
      }
    } else if (requestedIndexObject instanceof String){
      // Unlike the key-list path, no existence check is made here before the write.
      String keyToUpsert = piecemealKey(requestedIndexObject);
      Type castToType = getCastToType(writeDataProtocol, baseKey, keyToUpsert, type);
      upsertSinglePiecemealValue(writeDataProtocol, keyPrefs, baseKey, keyToUpsert, castToType, new Variant(type.valueOf(storageValue)), annotationList, isInsert, existingKeySet, operator, session);
    } else if (requestedIndexObject instanceof RecordField) {
      String keyToUpsert = piecemealKey(requestedIndexObject);
      // The RecordField's top type is used as the cast target instead of the hook.
      Type castToType = ((RecordField) requestedIndexObject).getTopType();
      upsertSinglePiecemealValue(writeDataProtocol, keyPrefs, baseKey, keyToUpsert, castToType, new Variant(type.valueOf(storageValue)), annotationList, isInsert, existingKeySet, operator, session);
    } else if (requestedIndexObject instanceof RecordRelationshipReference) {
      //upsert to a Record Type or a List of Record type
      Type updateType = type;
      Object updateValue = storageValue;
      String keyToUpsert = ((RecordRelationshipReference) requestedIndexObject).getUuid();
      Type castToType = ((RecordRelationshipReference) requestedIndexObject).getTopType();
      //If user wants to modify a RecordType list and value is just 1 item, always store as a list
      if (castToType.isListType() && !type.isListType()) {
        updateType = type.listOf();
        updateValue = new Object[]{storageValue};
      } else if (!castToType.isListType() && type.isListType()) {
        //If user wants to modify a non list with a single-element list then store that element
        if (storageValue instanceof Object[] && ((Object[]) storageValue).length == 1) {
          Object[] storageValueArray = (Object[]) storageValue;
          updateType = type.typeOf();
          updateValue = storageValueArray[0];
        }
      }
      upsertSinglePiecemealValue(writeDataProtocol, keyPrefs, baseKey, keyToUpsert, castToType, new Variant(updateType.valueOf(updateValue)), annotationList,
        isInsert, existingKeySet, operator, session);
    } else {
      throw new DataProtocolRuntimeException("invalid DataProtocol index value " + requestedIndexObject);
    }

    // [k] is written from a HashSet, so its stored order is the set's iteration order, not the
    // order in which keys were added.
    if (present) {
      writeDataProtocol.update(key.appendSynthetic("k"), Type.LIST_OF_STRING, existingKeySet.toArray(new String[existingKeySet.size()]), annotationList);
      writeDataProtocol.update(key.appendSynthetic("n"), Type.BOOLEAN, 0, annotationList);
    } else {
      writeDataProtocol.insert(key.appendSynthetic("k"), Type.LIST_OF_STRING, existingKeySet.toArray(new String[existingKeySet.size()]), annotationList);
      writeDataProtocol.insert(key.appendSynthetic("n"), Type.BOOLEAN, 0, annotationList);
    }
  }


  /**
   * Deletes the named fields and removes them from the key set. The index must be a String or a
   * String[], since any other index object goes through a cast to String. When no indices remain
   * on the base key, the markers are cleaned up.
   */
  private <PT> void deletePiecemealValueMapFromStringOrStringArray(WriteDataProtocol writeDataProtocol,
                                                              KeyPrefs keyPrefs, DataProtocolKey key, Type<PT> type) {
    Select.SelectIndex requestedIndex = key.getRequestedIndex();
    com.torneno.core.expr.portable.Value requestedIndexValue = requestedIndex.getIndexValue();
    Object requestedIndexObject = requestedIndexValue.getValue();
    DataProtocolKey baseKey = key.removeRequestedIndex();

    // The key set starts from the stored [k]. A missing or empty list leaves the set empty.
    Box<String[]> existingKeysAvailable = writeDataProtocol.select(key.appendSynthetic("k"), Type.LIST_OF_STRING);
    HashSet<String> existingKeySet = new HashSet<String>();

    if (!existingKeysAvailable.isNullOrEmpty()){
      existingKeySet.addAll(Arrays.asList(existingKeysAvailable.openNonNullable()));
    }

    String[] keysToDelete;

    // A single string is wrapped into a one-element array, so both forms share the deletion loop.
    if (requestedIndexObject instanceof String[]){
      keysToDelete = (String[])requestedIndexObject;
    } else {
      keysToDelete = new String[] {(String)requestedIndexObject};
    }

    int length = keysToDelete.length;
    for (int i=0; i<length; i++){
      String keyToDelete = keysToDelete[i];
      Type.VARIANT.getStorage().deletePiecemeal(writeDataProtocol, keyPrefs, baseKey.appendField(keyToDelete), Type.VARIANT);
      existingKeySet.remove(keyToDelete);
    }

    // With indices still on the base key, this delete is part of a nested address, and [k] and [n]
    // are left alone.
    if (baseKey.hasRequestedIndices()){
      return;
    }

    // otherwise, no more requested indices, we need to
    // clean up the maps and dictionaries

    if (existingKeySet.size() == 0){
      // if the map is now empty
      // delete [n]
      writeDataProtocol.deleteKeyOfType(key.appendSynthetic("n"), Type.BOOLEAN);
      // and delete the existing keys => delete [k]
      writeDataProtocol.deleteKeyOfType(key.appendSynthetic("k"), Type.LIST_OF_STRING);
    } else {
      // otherwise, there are still keys so we should update them accordingly
      writeDataProtocol.update(baseKey.appendSynthetic("k"), Type.LIST_OF_STRING, existingKeySet.toArray(new String[existingKeySet.size()]), null);
    }
  }


  @Override
  protected boolean supportsRequestedIndex(Type containerType, Type requestedIndexType) {
    // Only STRING or LIST_OF_STRING index types are accepted, whatever the container type.
    return Type.STRING.equals(requestedIndexType) || Type.LIST_OF_STRING.equals(requestedIndexType);
  }

}
