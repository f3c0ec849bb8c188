/*
 * Stores and converts Record values for the expression runtime through one shared StorageRecord
 * instance. A record is carried in several forms: a positional value stream for the binary
 * serializer, per-field typed-value arrays, JSON text, and piecemeal entries in a data protocol
 * where each field sits under the record key plus its field name and a synthetic "n" sub-key flags
 * null (1) or not null (0). Path operations (select, insert, update, delete by string or numeric
 * index) resolve a property, recurse into the field value with the remaining indices, cast the
 * result back to the field type and rebuild the record. JSON reading parses an object into an
 * ImmutableDictionary and projects it onto the target type's fields, sharing a sourceKeysUsed
 * array so that '@attributes' and '@anyAttribute' later collect only the keys no field claimed.
 * The lens methods turn requested field names into child keys and field types for the lens levels.
 */
package com.torneno.core.expr.portable.storage;

import com.torneno.core.data.DefaultSession;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.Record;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AnnotationList;
import com.torneno.core.expr.Lex;
import com.torneno.core.expr.UpdateMode;
import com.torneno.core.expr.bind.serialization.ValueDeserializer;
import com.torneno.core.expr.bind.serialization.ValueSerializer;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.portable.JsonConstants;
import com.torneno.core.expr.portable.JsonContext;
import com.torneno.core.expr.portable.JsonReader;
import com.torneno.core.expr.portable.JsonRuntimeException;
import com.torneno.core.expr.portable.KeysOptimized;
import com.torneno.core.expr.portable.NullExpansion;
import com.torneno.core.expr.portable.PropertyDescriptor;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.box.Box;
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
import com.torneno.core.type.TypeCastException;
import com.torneno.core.util.PortableArrayUtils;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class StorageRecord extends StorageFieldAddressable<Record> implements ToJsonFields<Record>, FromJsonFields<Record> {
  private static final long serialVersionUID = 1; // version number for deserialization
  /**
   * Read only by selectPiecemealValue: while it is true, a record whose null marker is set comes
   * back as a null value of its type before any field key is read.
   */
  private static final boolean AUTO_EXPAND = true; // automatically expand Records

  /**
   * Property names that keyFromProperty never strips of their leading '@', and that
   * fromJsonAnyAttributes marks as used without copying them into the any-attribute dictionary.
   */
  private static final Set<String> SPECIAL_INSTANCE_PROPERTIES;
  static {
    SPECIAL_INSTANCE_PROPERTIES = new HashSet<>();
    SPECIAL_INSTANCE_PROPERTIES.add("@nil");
    SPECIAL_INSTANCE_PROPERTIES.add("@attributes");
    SPECIAL_INSTANCE_PROPERTIES.add("@anyAttribute");
  }

  static final char DISAMBIGUATE_JSON_KEY = '@';

  static final String DISAMBIGUATE_DICTIONARY_JSON_KEY = "@@";

  private static boolean FROM_JSON_TRANSFORM_NULL_NIL_AT_TO_NILLABLE_NIL_AT = true;

  /**
   * The constructor is private, so getInstance hands out this one instance to every caller.
   */
  private static final StorageRecord INSTANCE = new StorageRecord();

  static final Record[] EMPTY_ARRAY = new Record[0];
  /**
   * Its runtime class is Object[][], matching the per-record Object[] field arrays that
   * toTypedValueStorage produces.
   */
  private static final Object[] EMPTY_TV_ARRAY = new Object[0][]; // Used when the big array can never be NULL

  private StorageRecord () { }

  public static StorageRecord getInstance() {
    return INSTANCE;
  }

  @Override
  public long getMemoryWeight(Record storageValue) {
    // A null record weighs nothing; otherwise the Record reports its own weight.
    return (storageValue == null) ? 0 : storageValue.getMemoryWeight();
  }

  @Override
  public StorageRecordArray getArrayStorage() {
    return StorageRecordArray.getInstance();
  }

  @Override
  public Class getStorageClass() {
    return Record.class;
  }

  @Override
  public boolean isInstance(Object o) {
    return o instanceof Record;
  }

  @Override
  public Record[] newArray(int size) {
    // Zero-length requests share EMPTY_ARRAY; any other size gets a fresh array of nulls.
    return size != 0 ? new Record[size] : EMPTY_ARRAY;
  }

  @Override
  public boolean isFieldAddressable() {
    return true;
  }

  @Override
  public Object[] newArrayTypedValueStorage(Type expectedType, int size) {
    // Each slot is meant for one record's Object[] of field storages, which is why the zero-size
    // case shares an Object[][].
    return size != 0 ? new Object[size][] : EMPTY_TV_ARRAY;
  }

  @Override
  public Record storageValueOf(Type expectedType, Object value) {
    // Null passes through and a Record is returned unchanged; any other value is turned into an
    // array by objectArrayOf and element i is converted by the storage of field type i, so fields
    // are matched by position, not by name.
    if (value == null) {
      return null;
    }
    else if (isInstance(value)) {
      return (Record) value;
    }
    else {
      Object[] array = objectArrayOf(expectedType, value);
      int length = expectedType.getKeyLength();
      Object[] target = new Object[length];
      for (int i = 0; i < length; i++) {
        target[i] = expectedType.getKeyType(i).storageValueOf(array[i]);
      }
      return new Record(expectedType, target);
    }
  }


  @Override
  protected boolean checkStructuralEquality(Object lhs, Object rhs) {
    // Delegates to Record.equalsStructurally; lhs is cast without a check, so it must be a Record.
    return ((Record) lhs).equalsStructurally(rhs);
  }

  @Override
  protected int computeStructuralHashOfValue(Object value) {
    return ((Record) value).structuralHashCode();
  }

  @Override
  public void serializeContents(
      final ValueSerializer valueSerializer,
      final Value value ) throws ValueSerializer.SerializationException {

    // Only the field values are written, without names; deserializeContents rebuilds names from
    // the target type, so writer and reader must agree on field order.
    Record record = (Record) value.getValue();
    Value[] fields = record.getFields();
    valueSerializer.writeMultipleValues( fields );
  }

  @Override
  public boolean containsOnlyLambdas(Record value) {
    // Null and zero-field records answer false; otherwise every field must be non-null and itself
    // hold only lambdas. A record with one lambda field and one null field gives false.
    if (value == null) {
      return false;
    }
    Value[] fields = value.getFields();
    if (fields.length == 0) {
      return false;
    }
    for (Value field : fields) {
      if (field == null || !field.containsOnlyLambdas()) {
        return false;
      }
    }
    return true;
  }

  @Override
  public Record deserializeContents(
      final ValueDeserializer valueDeserializer,
      final Type<Record> targetType ) throws ValueDeserializer.DeserializationException {

    // Values come back in the order they were written and are placed by position; their Value
    // wrappers are dropped and only the raw storage is kept.
    Value[] values = valueDeserializer.deserializeMultipleValues();
    Object[] fieldStorage = new Object[values.length];
    for ( int i = 0; i < values.length; i++ ) {
      fieldStorage[i] = values[i].getValue();
    }
    return new Record( targetType, fieldStorage );
  }

  @Override
  public Record getBlank(Type expectedType) {
    // Each field is set to its own type's nullOf(), so the blank record has the full width of the
    // type, whereas emptyRecord leaves plain nulls.
    int length = expectedType.getKeyLength();
    Object[] target = new Object[length];
    for (int i = 0; i < length; i++) {
      target[i] = expectedType.getKeyType(i).nullOf();
    }
    return new Record(expectedType, target);
  }

  @Override
  public final boolean isRecord() {
    return true;
  }


  /**
   * Handles keys ending in a string index such as rec["a"] or rec[{"a","b"}]: for each named field
   * found in castTo it writes storageValue under the base key plus that field name, by insert, by
   * delete then insert, or by update with the operator, and then clears the record's null marker.
   */
  private <PT> void upsertPiecemealValueRecordFromStringOrStringArray(
      WriteDataProtocol writeDataProtocol, KeyPrefs keyPrefs, DataProtocolKey key, Type<PT> type,
      Type castTo, PT storageValue, AnnotationList annotationList, boolean isInsert, Lex.Token operator, Session session) {
    Select.SelectIndex requestedIndex = key.getRequestedIndex();
    Value requestedIndexValue = requestedIndex.getIndexValue();
    Object requestedIndexObject = requestedIndexValue.getValue();
    // Field writes are addressed from this base key, so the trailing index does not appear in the
    // field keys.
    DataProtocolKey keyWithoutRequestedIndex = key.removeRequestedIndex();
    String[] keysToUpsert;
    // A String[] index needs permission from keyPrefs; a single index is cast to String and
    // wrapped in a one-element array so both cases share the loop, and any other index class fails
    // on that cast with ClassCastException.
    if (requestedIndexObject instanceof String[]) {
      if (!keyPrefs.isCanIndexStringArrayOnCdt()) {
        throw
            new DataProtocolRuntimeException("Cannot index String[] on CDT type [" + type + "]");
      }
      keysToUpsert = (String[]) requestedIndexObject;
    } else {
      keysToUpsert = new String[] { (String) requestedIndexObject };
    }
    int keysToInsertLength = keysToUpsert.length;
    for (int i = 0; i < keysToInsertLength; i++) {
      String keyToInsert = keysToUpsert[i];
      // Case-sensitive lookup with -1 as the miss value; names that castTo does not have are
      // skipped without an error.
      int fieldIndex = castTo.getKeyIndexCaseSensitiveOr(keyToInsert, -1);
      if (fieldIndex >= 0) {
        Type fieldType = castTo.getKeyType(fieldIndex);
        if(isInsert) {
          //If key is a requested index value (String or String[]).
          fieldType.getStorage().insertPiecemeal(
              writeDataProtocol, keyPrefs, keyWithoutRequestedIndex.appendField(keyToInsert), type, fieldType,
              storageValue, annotationList);
        } else if (operator == Lex.Token.ASSIGN && !fieldType.equals(type) && !keyWithoutRequestedIndex.hasRequestedIndices()) {
          // If the update is a direct assignment (e.g. `cdt.a.b.c.d[i] = val`) and the field has polymorphic child types,
          // we actually want to delete the array at `cdt.a.b.c.d` and then insert the new values. Values in the array other
          // than index `i` will get the defaults for the new piecemeal storage type. This default is expected.
          fieldType.getStorage().deletePiecemeal(writeDataProtocol, keyPrefs,
              keyWithoutRequestedIndex.appendField(keyToInsert), fieldType);
          fieldType.getStorage().insertPiecemeal(
              writeDataProtocol, keyPrefs, keyWithoutRequestedIndex.appendField(keyToInsert), type, fieldType,
              storageValue, annotationList);
        } else {
          // Otherwise the update operator is a mutating assignment (e.g. `cdt.a.b.c.d[i] += val`), so we just apply the
          // update operation to the existing value without recreating it.
          fieldType.getStorage().updatePiecemeal(
              writeDataProtocol, keyPrefs, keyWithoutRequestedIndex.appendField(keyToInsert), type, fieldType,
              storageValue, annotationList, operator, session);
        }
      }
    }
    // After the fields, the marker is set to 0 (not null). The update path always updates it; the
    // insert path updates when the base key already has a marker and inserts otherwise, and in
    // both cases the marker written sits under the full key with its index.
    if (!isInsert) {
      writeDataProtocol.update(key.appendSynthetic("n"), Type.BOOLEAN,
          Integer.valueOf(0), annotationList);
    } else {
      boolean containsKey = writeDataProtocol.containsKey(keyWithoutRequestedIndex.appendSynthetic("n"));
      if (containsKey) {
        writeDataProtocol.update(key.appendSynthetic("n"), Type.BOOLEAN,
            Integer.valueOf(0), annotationList);
      } else {
        writeDataProtocol.insert(key.appendSynthetic("n"), Type.BOOLEAN,
            0, annotationList);
      }
    }
  }

  /**
   * Helper method to process common logic for piecemeal insert and update of Records
   * @param writeDataProtocol
   * @param keyPrefs
   * @param key the key corresponding to the record
   * @param type the type of the current record
   * @param castTo the type being casted to
   * @param value the Record value being inserted or updated to
   * @param isInsert a boolean representing if the operation is an insert or not
   * @param length the number of fields required in value
   * @param keysToDelete a set of keys belonging to the current record but not to the value
   */
  private <PT> void processPiecemealRecordHelper(WriteDataProtocol writeDataProtocol, KeyPrefs keyPrefs,
                                                 DataProtocolKey key, Type<PT> type, Type castTo, Record value,
                                                 AnnotationList annotationList, int length, KeysOptimized typeKeys,
                                                 KeysOptimized castKeys, boolean isInsert, Set<String> keysToDelete) {
    // Walks the fields of castTo: a field whose name also exists in the source type is written
    // from the source value through the source field's storage; a field only castTo has gets
    // castTo's default. For type {a,b} and castTo {b,c}, b is copied, c gets its default and a is
    // deleted below.
    for (int i = 0; i < length; i++) {
      if(typeKeys.contains(castKeys.get(i))) {
        // The contains test above guarantees this case-sensitive lookup finds an index into the
        // source type.
        int index = typeKeys.getKeyIndexCaseSensitive(castKeys.get(i));
        if(isInsert) {
          type.getKeyType(index).getStorage().insertPiecemeal(
              writeDataProtocol, keyPrefs, key.appendField(castTo.getKey(i)), type.getKeyType(index),
              castTo.getKeyType(i), value.getValueAtIndex(index).getValue(), annotationList);
        } else {
          type.getKeyType(index).getStorage().updatePiecemeal(
              writeDataProtocol, keyPrefs, key.appendField(castTo.getKey(i)), type.getKeyType(index),
              castTo.getKeyType(i), value.getValueAtIndex(index).getValue(), annotationList);
        }
      }
      else {
        // The storage used here is that of the default value's own type, while the declared type
        // arguments are castTo's field type.
        castTo.getKeyType(i).getDefault().getType().getStorage().insertPiecemeal(
            writeDataProtocol, keyPrefs, key.appendField(castTo.getKey(i)), castTo.getKeyType(i),
            castTo.getKeyType(i), castTo.getKeyType(i).getDefault().getValue(), annotationList);
      }
    }
    // Removes the entries of fields the source type has and castTo lacks, so their old keys do not
    // remain under the record key.
    for (String deleteKey : keysToDelete) {
      int index = typeKeys.getKeyIndexCaseSensitive(deleteKey);
      type.getKeyType(index).getStorage().deletePiecemeal(
          writeDataProtocol, keyPrefs, key.appendField(deleteKey), type.getKeyType(index));
    }
    // The marker is written after all fields; insert creates it, update overwrites the existing
    // one.
    if(isInsert) {
      writeDataProtocol.insert(key.appendSynthetic("n"), Type.BOOLEAN,
          0, annotationList);
    } else {
      writeDataProtocol.update(key.appendSynthetic("n"), Type.BOOLEAN,
          Integer.valueOf(0), annotationList);
    }
  }

  private <PT> void processPiecemealInsertOrUpdate(WriteDataProtocol writeDataProtocol, KeyPrefs keyPrefs, DataProtocolKey key,
                                                   Type<PT> type, Type castTo, AnnotationList annotationList,
                                                   KeysOptimized typeKeys, KeysOptimized castKeys, Record value,
                                                   boolean isInsert) {
    // The loop in processPiecemealRecordHelper runs over castTo's field count, not the source
    // type's.
    int length = castKeys.size();
    // Keys and values come from the record itself, so a MAP or DICTIONARY target receives every
    // field the record holds.
    String[] keys = value.keys().getKeys();
    Value[] values = value.getFields();
    // For MAP and DICTIONARY targets the record is rewrapped with the same keys and values; on
    // update the old record entries are deleted first so that no per-field keys of the record
    // layout remain under the key.
    if(castTo.equals(Type.MAP)) {
      ImmutableDictionary newValue = new ImmutableDictionary(keys, values);
      if(isInsert) {
        castTo.getStorage().insertPiecemeal(writeDataProtocol, keyPrefs, key, Type.MAP, Type.MAP, newValue,
            annotationList);
      }
      else {
        type.getStorage().deletePiecemeal(writeDataProtocol, keyPrefs, key, type);
        castTo.getStorage().insertPiecemeal(writeDataProtocol, keyPrefs, key, type, Type.MAP, newValue, annotationList);
      }
    }
    else if(castTo.equals(Type.DICTIONARY)) {
      Dictionary newValue = new Dictionary(keys, values);
      if(isInsert) {
        castTo.getStorage().insertPiecemeal(writeDataProtocol, keyPrefs, key, Type.DICTIONARY, Type.DICTIONARY,
            newValue, annotationList);
      }
      else {
        type.getStorage().deletePiecemeal(writeDataProtocol, keyPrefs, key, type);
        castTo.getStorage().insertPiecemeal(writeDataProtocol, keyPrefs, key, type, Type.DICTIONARY, newValue,
            annotationList);
      }
    }
    else if(castTo.getStorage().isRecord()) {
      // Record to record: keysToBeDeleted gives the source field names absent from castTo, which
      // the helper then deletes.
      Set<String> keysToDelete = keysToBeDeleted(type.keys().getKeys(), castTo.keys().getKeys());
      processPiecemealRecordHelper(writeDataProtocol, keyPrefs, key, type, castTo, value,
          annotationList, length, typeKeys, castKeys, isInsert, keysToDelete);
    }
    else {
      // A default instance of the cast or instance of needs to be returned. This cast/instance of will return NULL,
      // so it cannot be broken down piecemeal.
      throw new TypeCastException(castTo, type,
          "CastInvalid and cannot be broken down for " + (isInsert ? "insert" : "update"));
    }
  }

  /**
   * Insert or update piecemeal given an `updatePiecemeal` operation; add or update a single field using
   * `x.y.field_name = ...` without affecting any of the other fields in x.y.
   */
  protected <PT> void updatePiecemealRecord(
      WriteDataProtocol writeDataProtocol,
      KeyPrefs keyPrefs,
      DataProtocolKey key,
      Type<PT> type,
      Type castTo,
      PT storageValue,
      AnnotationList annotationList,
      Lex.Token operator,
      Session session) {
    // A string index is handled field by field with the caller's operator, so compound operators
    // such as += reach the named fields there.
    if (key.hasRequestedStringOrStringArrayIndex()) {
      upsertPiecemealValueRecordFromStringOrStringArray(
          writeDataProtocol, keyPrefs, key, type, castTo, storageValue, annotationList, false, operator, session);
      return;
    }
    // Without a string index only plain assignment is allowed; any other operator on a whole
    // record throws.
    if (operator != Lex.Token.ASSIGN) {
      throw new DataProtocolRuntimeException("Cannot update, key [" + key +
          "], cannot perform " + operator + " on records");
    }

    Record value = (Record) storageValue;
    KeysOptimized typeKeys;
    KeysOptimized castKeys;
    int length;
    typeKeys = type.keys();
    castKeys = castTo.keys();
    length = type.keys().getKeys().length;
    // A null value sets the marker to 1 and then resets each field: a field of the record's own
    // type gets only its marker, any other field gets its type's default, inserted when neither
    // its key nor its marker exists and updated otherwise.
    if (storageValue == null) {
      writeDataProtocol.update(key.appendSynthetic("n"), Type.BOOLEAN, Integer.valueOf(1),
          annotationList);
      length = type.keys().getKeys().length;
      for (int i = 0; i < length; i++) {
        Type fieldType = type.getKeyType(i);
        // A field of the record's own type only gets its null marker set
        if (type.equals(fieldType)) {
          // Both the field key and its marker key are checked, because a field can be stored as a
          // marker alone.
          if (!writeDataProtocol.containsKey(key.appendField(type.getKey(i))) &&
            !writeDataProtocol.containsKey(key.appendField(type.getKey(i)).appendSynthetic("n"))) {
            writeDataProtocol.insert(key.appendField(type.getKey(i)).appendSynthetic("n"), Type.BOOLEAN, 1, annotationList);
          } else {
            writeDataProtocol.update(key.appendField(type.getKey(i)).appendSynthetic("n"), Type.BOOLEAN, Integer.valueOf(1), annotationList);
          }
        } else {
          // Insert the default if the field does not exist yet, otherwise update it
          if (!writeDataProtocol.containsKey(key.appendField(type.getKey(i))) &&
            !writeDataProtocol.containsKey(key.appendField(type.getKey(i)).appendSynthetic("n"))) {
            fieldType.getStorage().insertPiecemeal(
              writeDataProtocol, keyPrefs, key.appendField(type.getKey(i)), fieldType, fieldType,
              fieldType.getDefault().getValue(), annotationList);
            continue;
          } else {
            fieldType.getStorage().updatePiecemeal(
              writeDataProtocol, keyPrefs, key.appendField(type.getKey(i)), fieldType, fieldType,
              fieldType.getDefault().getValue(), annotationList);
          }
        }
      }
    } else {
      // When the declared type differs from castTo, the conversion path runs with isInsert false.
      if(!type.equals(castTo)){
        processPiecemealInsertOrUpdate(writeDataProtocol, keyPrefs, key,
            type, castTo, annotationList, typeKeys, castKeys, value, false);
      }
      else {
        // Same type: each field is updated in place from value.getAtIndex(i), using the value's
        // field count, and the marker is then set to 0.
        length = value.size();
        for (int i = 0; i < length; i++) {
          Type fieldType = type.getKeyType(i);
          fieldType.getStorage().updatePiecemeal(
            writeDataProtocol, keyPrefs, key.appendField(type.getKey(i)), fieldType, fieldType,
            value.getAtIndex(i), annotationList);
        }
        writeDataProtocol.update(key.appendSynthetic("n"), Type.BOOLEAN, Integer.valueOf(0),
          annotationList);
      }
    }
  }

  @Override
  public <PT> void insertPiecemeal(
      WriteDataProtocol writeDataProtocol,
      KeyPrefs keyPrefs,
      DataProtocolKey key,
      Type<PT> type,
      Type castTo,
      PT storageValue,
      AnnotationList annotationList) {
    // Inserts have no operator, so the string-index path is run as a plain assignment with the
    // default session.
    if (key.hasRequestedStringOrStringArrayIndex()) {
      upsertPiecemealValueRecordFromStringOrStringArray(
          writeDataProtocol, keyPrefs, key, type, castTo, storageValue, annotationList, true, Lex.Token.ASSIGN,
          DefaultSession.getDefaultSession());
      return;
    }

    Record value = (Record) storageValue;
    KeysOptimized typeKeys;
    KeysOptimized castKeys;
      typeKeys = type.keys();
      castKeys = castTo.keys();
      // A null value inserts marker 1 and then, with no existence checks, inserts marker 1 for
      // fields of the record's own type and the default for every other field, so the keys are
      // expected to be absent beforehand.
      if (storageValue == null) {
        int length = type.keys().getKeys().length;
        writeDataProtocol.insert(key.appendSynthetic("n"), Type.BOOLEAN, 1,
            annotationList);
        for (int i = 0; i < length; i++) {
          if (type.equals(type.getKeyType(i))) {
            writeDataProtocol.insert(key.appendField(type.getKey(i)).appendSynthetic("n"), Type.BOOLEAN,
                1, annotationList);
          } else {

            type.getKeyType(i).getStorage().insertPiecemeal(
                writeDataProtocol, keyPrefs, key.appendField(type.getKey(i)), type.getKeyType(i),
                type.getKeyType(i), type.getKeyType(i).getDefault().getValue(), annotationList);
          }
        }
      } else {
        // Conversion between different types shares processPiecemealInsertOrUpdate with the update
        // path, here with isInsert true.
        if (!type.equals(castTo)) {
          processPiecemealInsertOrUpdate(writeDataProtocol, keyPrefs, key, type, castTo, annotationList, typeKeys,
              castKeys, value, true);
        } else {
          int length = value.size();
          for (int i = 0; i < length; i++) {
            type.getKeyType(i).getStorage().insertPiecemeal(
                writeDataProtocol, keyPrefs, key.appendField(type.getKey(i)), type.getKeyType(i), type.getKeyType(i),
                value.getAtIndex(i), annotationList);
          }
          // Unlike the update path, the marker is upserted, so the insert works whether or not a
          // marker already exists.
          writeDataProtocol.upsert(key.appendSynthetic("n"), Type.BOOLEAN, Integer.valueOf(0),
              annotationList);
        }
      }

  }

  /**
   * Set difference of names, case-sensitive and with duplicates collapsed: old {a,b,c} and new
   * {b,d} give {a,c}.
   */
  private static Set<String> keysToBeDeleted(String[] oldKeys, String[] newKeys) {
    Set<String> oldKeySet = new HashSet<>(Arrays.asList(oldKeys));
    Set<String> newKeySet = new HashSet<>(Arrays.asList(newKeys));
    Set<String> deleteKeys = new HashSet<>(oldKeySet);
    deleteKeys.removeAll(newKeySet);
    return deleteKeys;
  }

  /**
   * Deletes only the named fields of a string-indexed key; unlike the upsert path, an index that
   * is neither String nor String[] raises unexpectedIndex. Unknown names are skipped and the
   * record's own null marker is left in place.
   */
  private <PT> void deletePiecemealValueRecordFromStringOrStringArray(
      WriteDataProtocol writeDataProtocol, KeyPrefs keyPrefs, DataProtocolKey key, Type<PT> type) {
    Select.SelectIndex requestedIndex = key.getRequestedIndex();
    Value requestedIndexValue = requestedIndex.getIndexValue();
    Object requestedIndexObject = requestedIndexValue.getValue();
    DataProtocolKey keyWithoutRequestedIndex = key.removeRequestedIndex();
    String[] keysToDelete;
    if (requestedIndexObject instanceof String[]) {
      if (!keyPrefs.isCanIndexStringArrayOnCdt()) {
        throw
            new DataProtocolRuntimeException("Cannot index String[] on CDT type [" + type + "]");
      }
      keysToDelete = (String[]) requestedIndexObject;
    } else if (requestedIndexObject instanceof String) {
      keysToDelete = new String[] { (String) requestedIndexObject };
    } else {
      throw key.unexpectedIndex(requestedIndexObject, "String or String[]");
    }
    int keysToDeleteLength = keysToDelete.length;
    for (int i = 0; i < keysToDeleteLength; i++) {
      String keyToDelete = keysToDelete[i];
      int fieldIndex = type.getKeyIndexCaseSensitiveOr(keyToDelete, -1);
      if (fieldIndex >= 0) {
        Type fieldType = type.getKeyType(fieldIndex);
        fieldType.getStorage().deletePiecemeal(
            writeDataProtocol, keyPrefs, keyWithoutRequestedIndex.appendField(keyToDelete), fieldType);
      }
    }
  }

  @Override
  public <PT> void updatePiecemeal(
      WriteDataProtocol writeDataProtocol, KeyPrefs keyPrefs, DataProtocolKey key,
      Type<PT> type, Type castTo, PT value, AnnotationList annotationList, Lex.Token operator, Session session) {
    // Piecemeal updates of a record all go through updatePiecemealRecord.
    updatePiecemealRecord(writeDataProtocol, keyPrefs, key, type, castTo, value, annotationList, operator, session);
  }

  @Override
  public <PT> void deletePiecemeal(
      WriteDataProtocol writeDataProtocol, KeyPrefs keyPrefs, DataProtocolKey key, Type<PT> type) {

    // A string index deletes the named fields only, without touching the record's marker.
    if (key.hasRequestedStringOrStringArrayIndex()) {
      deletePiecemealValueRecordFromStringOrStringArray(writeDataProtocol, keyPrefs, key, type);
      return;
    }

    // The marker is read before it is deleted because the field loop below still needs its value.
    Box<Integer> nullMarker = writeDataProtocol.select(key.appendSynthetic("n"), Type.BOOLEAN);

    writeDataProtocol.deleteKeyOfType(key.appendSynthetic("n"), Type.BOOLEAN);
    int length = type.keys().getKeys().length;
    for (int i = 0; i < length; i++) {
      Type fieldType = type.getKeyType(i);
      //the null sub-key may not exist before expanding records
      if(!evaluateNullBox(nullMarker) || writeDataProtocol.containsKey(key.appendField(type.getKey(i))) ||
          writeDataProtocol.containsKey(key.appendField(type.getKey(i)).appendSynthetic("n"))) {
        // A field is deleted when the record was not marked null, or when the field's key or its
        // marker exists; a null record written by insertPiecemeal left defaults or markers for its
        // fields, and this test reaches them.
        fieldType.getStorage().deletePiecemeal(
            writeDataProtocol, keyPrefs, key.appendField(type.getKey(i)), fieldType);
      }
    }
  }

  /**
   * Reads a record back from its keys. A set null marker returns a null value of the type;
   * otherwise a String index returns that one field's value, a String[] index returns a full-width
   * record with only the named fields filled, and no index reads every field. Field values of
   * another type are cast to the field type.
   */
  @Override
  public <PT> Value selectPiecemealValue(ReadDataProtocol readDataProtocol, KeyPrefs keyPrefs, DataProtocolKey key,
      Type<PT> type, Session session) {
    // Get the null marker to get if the record is null
    Box<Integer> nullMarker = readDataProtocol.select(key.appendSynthetic("n"), Type.BOOLEAN);
    if (evaluateNullBox(nullMarker) ) {
      if (AUTO_EXPAND) {
        return type.valueOf(null);
      }
    }
    else {
      // Index handling is reached only when the record is not marked null.
      if (key.hasRequestedStringOrStringArrayIndex()) {
        Select.SelectIndex requestedIndex = key.getRequestedIndex();
        Value requestedIndexValue = requestedIndex.getIndexValue();
        Object requestedIndexObject = requestedIndexValue.getValue();
        DataProtocolKey keyWithoutRequestedIndex = key.removeRequestedIndex();
        if (requestedIndexObject instanceof String[]) {
          if (!keyPrefs.isCanIndexStringArrayOnCdt()) {
            throw
               new DataProtocolRuntimeException("Cannot index String[] on CDT type [" + type + "]");
          }
          String[] keysToFetch = (String[]) requestedIndexObject;
          int keysToFetchLength = keysToFetch.length;
          String[] keys = type.keys().getKeys(); // reuse keys array from the Type, do not allocate; we will not modify
          int length = keys.length;
          Object[] fieldArray = new Object[length];
          for (int i = 0; i < keysToFetchLength; i++) {
            String keyToFetch = keysToFetch[i];
            // Unknown names are skipped: for type {a,b,c} and index {"c","x"} the result is a
            // record holding only c, with a and b null.
            int fieldIndex = type.getKeyIndexCaseSensitiveOr(keyToFetch, -1);
            if (fieldIndex >= 0) {
              Type fieldType = type.getKeyType(fieldIndex);
              Value fieldValue = fieldType.selectPiecemealValue(
                  readDataProtocol, keyWithoutRequestedIndex.appendField(type.getKey(fieldIndex)), keyPrefs, session);
              if (fieldValue != null) {
                fieldArray[fieldIndex] = fieldType.equals(fieldValue.getType()) ?
                    fieldValue.getValue() :
                    fieldType.castStorage(fieldValue, session);
              }
              //else skip (primitive defaultValue) or allow null (complex defaultValue)
            }
            else {
              //skip (unknown key for this type)
            }
          }
          // The record keeps the full width of the type even when few fields were requested.
          return type.valueOf((PT) new Record(type, fieldArray));
        }
        else if (requestedIndexObject instanceof String) {
          String keyToFetch = (String) requestedIndexObject;
          int index = type.getKeyIndexCaseSensitiveOr(keyToFetch, -1);
          if (index >= 0) {
            Type fieldType = type.getKeyType(index);
            Value fieldValue = fieldType.selectPiecemealValue(readDataProtocol,
                 keyWithoutRequestedIndex.appendField(type.getKey(index)), keyPrefs, session);
            // A field that reads as null makes the method return null itself rather than a null
            // Value.
            if (fieldValue == null) {
              return null;
            } else {
              return fieldType.equals(fieldValue.getType()) ? fieldValue : fieldType.cast(fieldValue, session);
            }
          } else {
            // An unknown single name returns a NULL-typed null value instead of throwing.
            return Type.NULL.valueOf(null);
          }
        }
        else {
          throw key.unexpectedIndex(requestedIndexObject, "String or String[]");
        }
      }
    }
    String[] keys = type.keys().getKeys(); // reuse keys array from the Type, do not allocate
    int length = keys.length;
    Object[] fieldArray = new Object[length];
    // Every field is read under its own key and fields that read as null stay null in the array.
    for (int fieldIndex = 0; fieldIndex < length; fieldIndex++) {
      Type fieldType = type.getKeyType(fieldIndex);
      Value fieldValue = fieldType.selectPiecemealValue(
          readDataProtocol, key.appendField(type.getKey(fieldIndex)), keyPrefs, session);
      if (fieldValue != null) {
        fieldArray[fieldIndex] = fieldType.equals(fieldValue.getType()) ?
            fieldValue.getValue() :
            fieldType.castStorage(fieldValue, session);
      }
      //else skip (primitive defaultValue) or allow null (complex defaultValue)
    }
    return type.valueOf((PT) new Record(type, fieldArray));
  }

  /**
   * Produces an Object[] with one typed-value storage per field, converted by each field's type.
   * Length must equal the type's key length: zero fields give null, any other mismatch throws,
   * e.g. a two-field value for a three-field type fails with "(2) ... (3)".
   */
  @Override
  public Object toTypedValueStorage(final Type<Record> expectedType, final Object storageValue) {
    if (storageValue == null) {
      return null;
    }
    else if (storageValue instanceof Record) {
      Record record = (Record) storageValue;
      // Record values supply their own field storages in field order.
      Object[] fields = record.getFieldStorageValuesAsArray();
      int length = fields.length;
      if (length != expectedType.getKeyLength()) {
        // An empty value yields null rather than EMPTY_TV_ARRAY
        if (length == 0) {
          return null;
        } else {
          String msg = "Record value length ("+length+") does not match instance property length ("+expectedType.getKeyLength()+")";
          throw new RuntimeException(msg);
        }
      }
      Object[] frontendValue = new Object[length];
      for ( int i = 0; i < length; i++ ) {
        frontendValue[i] = expectedType.getKeyType(i).toTypedValueStorage(fields[i]); // typed value storage elements
      }
      return frontendValue;
    }
    else {
      // Values that are not Records are turned into a field array by Record.objectArrayOf and then
      // checked the same way.
      Object[] fields = Record.objectArrayOf(storageValue);
      int length = fields.length;
      if (length != expectedType.getKeyLength()) {
        // An empty value yields null rather than EMPTY_TV_ARRAY
        if (length == 0) {
          return null;
        } else {
          String msg = "Record value length ("+length+") does not match instance property length ("+expectedType.getKeyLength()+")";
          throw new RuntimeException(msg);
        }
      }
      Object[] frontendValue = new Object[length];
      for ( int i = 0; i < length; i++ ) {
        frontendValue[i] = expectedType.getKeyType(i).toTypedValueStorage(fields[i]); // typed value storage elements
      }
      return frontendValue;
    }
  }

  /**
   * Inverse of toTypedValueStorage for Object[] input: element i is converted by property i's
   * type. There is no zero-length shortcut here; a length that differs from the property count
   * throws, so an empty array works only for a type with no properties.
   */
  public Object fromTypedValueStorageObjectArray(final Type<Record> expectedType, final Object[] typedValueStorage) {
    int length = typedValueStorage.length;
    PropertyDescriptor[] props = expectedType.instanceProperties(); // These are the components, in order
    if (length != props.length) {
      String msg = "Record value length ("+length+") does not match instance property length ("+props.length+")";
      throw new RuntimeException(msg);
    }
    Object[] backendValue = new Object[length];
    for( int i = 0; i < length; i++ ) {
      backendValue[i] = props[i].getType().fromTypedValueStorageElement(typedValueStorage[i]); // element of the Object[]
    }
    return new Record(expectedType, backendValue);
  }

  /**
   * Same contract as the Object[] form for int[] storage; each int is boxed as it is passed to the
   * property type.
   */
  public Object fromTypedValueStorageIntArray(final Type<Record> expectedType, final int[] typedValueStorage) {
    int length = typedValueStorage.length;
    PropertyDescriptor[] props = expectedType.instanceProperties(); // These are the components, in order
    if (length != props.length) {
      String msg = "Record value length ("+length+") does not match instance property length ("+props.length+")";
      throw new RuntimeException(msg);
    }
    Object[] backendValue = new Object[length];
    for( int i = 0; i < length; i++ ) {
      backendValue[i] = props[i].getType().fromTypedValueStorageElement(typedValueStorage[i]); // element of the int[]
    }
    return new Record(expectedType, backendValue);
  }

  /**
   * Same contract again for double[] storage, each double boxed on the way to the property type.
   */
  public Object fromTypedValueStorageDoubleArray(final Type<Record> expectedType, final double[] typedValueStorage) {
    int length = typedValueStorage.length;
    PropertyDescriptor[] props = expectedType.instanceProperties(); // These are the components, in order
    if (length != props.length) {
      String msg = "Record value length ("+length+") does not match instance property length ("+props.length+")";
      throw new RuntimeException(msg);
    }
    Object[] backendValue = new Object[length];
    for( int i = 0; i < length; i++ ) {
      backendValue[i] = props[i].getType().fromTypedValueStorageElement(typedValueStorage[i]); // element of the double[]
    }
    return new Record(expectedType, backendValue);
  }

  /**
   * Dispatches on the runtime array class; null gives null and any other class raises
   * IllegalArgumentException naming that class.
   */
  @Override
  public Object fromTypedValueStorage(Type<Record> expectedType, Object typedValueStorage) {
    if (typedValueStorage == null) {
      return null;
    }
    else if (typedValueStorage instanceof Object[]) {
      return fromTypedValueStorageObjectArray(expectedType, (Object[]) typedValueStorage);
    }
    else if (typedValueStorage instanceof int[]) {
      return fromTypedValueStorageIntArray(expectedType, (int[]) typedValueStorage);
    }
    else if (typedValueStorage instanceof double[]) {
      return fromTypedValueStorageDoubleArray(expectedType, (double[]) typedValueStorage);
    }
    else {
      throw new IllegalArgumentException("Invalid class: " + typedValueStorage.getClass());
    }
  }

  @Override
  public Object asParameter(Type expectedType, Object storageValue) {
    // Null stays null; otherwise the Record builds its own parameter form.
    if (storageValue == null) {
      return null;
    }
    return ((Record) storageValue).asParameter();
  }

  /**
   * Creates a copy of the supplied Record object by cloning it. If the supplied object is null then returns null.
   *
   * @param object the object being copied
   */
  @Override
  public Record deepCopyOf(Record object) {
    return object != null ? object.clone() : null;
  }

  private static final String[] ANY_ATTRIBUTE_PATH_STRINGS = new String[] { "@attributes", "@anyAttribute" };

  @Override
  public Dictionary selectAnyAttributeDictionary(Value<Record> possibleComponent) {
    // The value must be a non-null Record, since its type is read without a check; each later step
    // returns null when the property is missing or holds the wrong kind of value.
    Record possibleComponentRecord = possibleComponent.getValue();
    Type componentRecordType = possibleComponentRecord.getType();
    int index0 = componentRecordType.getInstancePropertyIndex(ANY_ATTRIBUTE_PATH_STRINGS[0]);
    if (index0 < 0) {
      return null; // Assume the parameter does not have anyAttribute or @attributes
    }
    Value possibleAttributes = possibleComponentRecord.getValueAtIndex(index0);
    Object possibleAttributesRecord = possibleAttributes.getValue();
    if (!(possibleAttributesRecord instanceof Record)) {
      return null; // Assume missing @attributes, @anyAttribute not forbidden
    }
    else {
      Record attributesRecord = (Record) possibleAttributesRecord;
      Type attributesRecordType = attributesRecord.getType();
      int index1 = attributesRecordType.getInstancePropertyIndex(ANY_ATTRIBUTE_PATH_STRINGS[1]);
      if (index1 < 0) {
        return null; // No @anyAttribute inside @attributes
      }
      Value anyAttribute = attributesRecord.getValueAtIndex(index1);
      Object possibleDictionary = anyAttribute.getValue();
      if (!(possibleDictionary instanceof Dictionary)) {
        return null;
      }
      return (Dictionary) possibleDictionary;
    }
  }

  @Override
  protected Value<Record> doDelete(Value<Record> value, Value[] indices, Session session) {
    // The first index is consumed here. A String index on a null record retries on an empty record
    // of full width; otherwise the property is found, the field value deletes the remaining
    // indices, the result is cast back to the field type and a new record is built with set. Any
    // non-String index goes to doDelete_NumericalIndex.
    Record recordValue = value.getValue();
    Type<Record> expectedType = value.getType();
    Object currentIndex = indices[0].getValue();
    // remainingIndices holds every index but the first, so indices must not be empty.
    Value[] remainingIndices = PortableArrayUtils.removeAtIndexInto(indices, 0, new Value[indices.length-1]);
    if(currentIndex instanceof String) {
      String stringIndex = (String)currentIndex;
      PropertyDescriptor[] iprops = expectedType.getDatatype().getInstanceProperties();
      if (recordValue == null) {
        Record record = new Record(expectedType, new Object[iprops.length]);
        // The retry passes the original indices, so the same string index is handled again on the
        // empty record.
        return doDelete(expectedType.valueOf(record), indices, session);
      }
     if (iprops != null && iprops.length > 0) {
        int index = findPropertyIndex(stringIndex, iprops);
        if (index >= 0) {
          Type fieldType = iprops[index].getType();
          Object fieldValueObject = recordValue.getAtIndex(index);
          Value fieldValue = fieldType.valueOf(fieldValueObject);
          Value avt = fieldValue.delete(remainingIndices, session);
          return expectedType.valueOf(recordValue.set(session, index, fieldType.cast(avt, session)));
        }
      }
      // Reached when the type has no properties or no property matches the name.
      throw new IllegalArgumentException("Invalid index: Cannot index property '" + currentIndex + "' of type " + Type.STRING + " into type " + expectedType);
    }
    else {
      return doDelete_NumericalIndex(value, indices[0], remainingIndices, session);
    }
  }

  @Override
  protected Value doInsertAt(Value<Record> value, String stringIndex, Value[] remainingIndices,
                             Value assignValue, Session session) {
    // Mirrors doDelete for insertion: a null record is widened to an empty one, the named field
    // inserts assignValue at the remaining indices with NullExpansion.NULL, and the cast result
    // replaces that field in a new record.
    Type<Record> expectedType = value.getType();
    Record storageValue = value.getValue();

    PropertyDescriptor[] iprops = expectedType.getDatatype().getInstanceProperties();
    if (storageValue == null) {
      Record record = new Record(expectedType, new Object[iprops.length]);
      return doInsertAt(expectedType.valueOf(record), stringIndex,
          remainingIndices, assignValue, session);
    }
    if (iprops != null && iprops.length > 0) {
      int index = findPropertyIndex(stringIndex, iprops);
      if (index >= 0) {
        Type fieldType = iprops[index].getType();
        Object fieldValueObject = storageValue.getAtIndex(index);
        Value fieldValue = fieldType.valueOf(fieldValueObject);
        Value avt = fieldValue.insert(remainingIndices, assignValue, session, NullExpansion.NULL);
        return expectedType.valueOf(storageValue.set(session, index, fieldType.cast(avt, session)));
      }
    }
    throw new IllegalArgumentException("Invalid index: Cannot index property '" + stringIndex + "' of type " + Type.STRING + " into type " + expectedType);
  }

  @Override
  protected Value doSelect_stringIndex(Value<Record> value, String stringIndex, Select.SelectIndex[] remainingIndices, Value defaultValue, Session session, boolean isInsideSysRule) {
    Type<Record> type = value.getType();
    PropertyDescriptor[] iprops = type.getDatatype().getInstanceProperties();
    if(iprops != null && iprops.length > 0) {
      Record record = value.getValue();
      int index = findPropertyIndexSelect(stringIndex, iprops);
       if (index >= 0) {
        Type fieldType = iprops[index].getType();
        Object item = (record != null) ? record.getAtIndex(index) : null;
        return fieldType.valueOf(item).select(remainingIndices, defaultValue, session, isInsideSysRule);
      }
    }
    return doSelect_fromSpecialProperties(value, stringIndex, remainingIndices,
        defaultValue, session, isInsideSysRule);
  }

  /**
   * Exact match first, then a match on the lowercased index; the loops do not stop early, so with
   * repeated names the last match is returned. "NAME" finds a property named "name", but a
   * property named "Name" is found only by "Name".
   */
  private int findPropertyIndex(String stringIndex, PropertyDescriptor[] iprops) {
    int idx = -1;
    for (int i = 0; i < iprops.length; i++) {
      if(iprops[i].getName().equals(stringIndex)) {
        idx = i;
      }
    }
    if(idx < 0) {
      for (int i = 0; i < iprops.length; i++) {
        if(iprops[i].getName().equals(stringIndex.toLowerCase())) {
          idx = i;
        }
      }
    }
    return idx;
  }

  /**
   * Returns the first match of three passes: exact, lowercased index exact, then case-insensitive.
   * For property "userId" and index "USERID" the first two passes miss and the third returns 0.
   */
  static int findPropertyIndexSelect(String stringIndex, PropertyDescriptor[] iprops) {
    int length = iprops.length;
    for( int i = 0; i < length; i++ ) {
      if(iprops[i].getName().equals(stringIndex)) {
        return i;
      }
    }
    String stringIndexLowercase = stringIndex.toLowerCase();
    for( int i = 0; i < length; i++ ) {
      if(iprops[i].getName().equals(stringIndexLowercase)) {
        return i;
      }
    }
    for( int i = 0; i < length; i++ ) {
      if(iprops[i].getName().equalsIgnoreCase(stringIndexLowercase)) {
        return i;
      }
    }
    return -1;
  }

  @Override
  protected Value doUpdate_StringListIndex(Value<Record> value, String[] listIndex, Value[] remainingIndices,
      Value assignValue, UpdateMode updateMode, Session session) {
    // getUpdateListAsValueArray yields one assign value per string index, in the same order as
    // listIndex.
    Value[] assignValues = getUpdateListAsValueArray(value, listIndex, assignValue);
    return update_StringIndices(value, listIndex, remainingIndices, assignValues, updateMode, session);
  }

  @Override
  protected Value doUpdate_StringIndex(Value value, String stringIndex, Value[] idx, Value assignValue,
      UpdateMode updateMode, Session session) throws InvalidTypeException {
    // A single name goes through the list form as one-element arrays.
    return update_StringIndices(value, new String[] {stringIndex}, idx, new Value[] {assignValue}, updateMode, session);
  }

  /**
   * Applies one or more named updates to a record and rebuilds it once with setAll. UI types
   * reject updates unless the mode allows component updates. A null record is widened to an empty
   * one first.
   */
  private Value update_StringIndices(Value value, String[] indices, Value[] remainingIndices, Value[] assignValue,
      UpdateMode updateMode, Session session) {
    Type type = value.getType();
    if(!updateMode.canUpdateComponents()) {
      if(type.isUI()) {
        throw new ExpressionRuntimeException("Values of type " + type + " cannot be updated.");
      }
    }

    PropertyDescriptor[] iprops = type.getDatatype().getInstanceProperties();
    Record recordToUpdate = getRecordToUpdate(value, iprops);
    Map<Integer, Value> updatedFields = new HashMap<>(indices.length);

    for (int i = 0; i < indices.length; i++) {
      String stringIndex = indices[i];
      // A type without properties cannot be indexed by name, so the first name raises
      // INVALID_INDEX_INTO_TYPE.
      if (iprops.length <= 0) {
        throw new AppianRuntimeException(ErrorCode.INVALID_INDEX_INTO_TYPE, stringIndex, type.getTypeName());
      }
      // An unknown name yields -1, so index + 1 is 0 and getUpdatedValue throws with the name as
      // given.
      int index = findPropertyIndexSelect(stringIndex, iprops);
      Value updatedValue = getUpdatedValue(recordToUpdate, type, iprops, index + 1, stringIndex, assignValue[i], remainingIndices,
          updateMode, session);
      // Each update is computed from the original record, and a name given twice keeps only its
      // last result because the map is keyed by field index.
      updatedFields.put(index, updatedValue);
    }
    // Indices and values are both drawn from the same map, so they stay paired whatever order the
    // HashMap iterates in.
    int[] resultIndices = updatedFields.keySet().stream().mapToInt(Integer::intValue).toArray();
    Value[] resultValues = Arrays.stream(resultIndices).mapToObj(updatedFields::get).toArray(Value[]::new);
    return type.valueOf(recordToUpdate.setAll(session, resultIndices, resultValues));
  }

  @Override
  protected Value doUpdate_integerListIndex(Value value, Integer[] listIndex, Value[] idx,
      Value assignValue, UpdateMode updateMode, Session session) {
    // Several numeric indices into a record are always rejected.
    throw new IllegalArgumentException("Invalid index: Cannot use multiple numeric indices into record for update");
  }

  @Override
  protected Value doUpdate_integerScalarIndex(Value value, ExtractedIndex scalarIndex, Value[] idx, Value assignValue,
    UpdateMode updateMode, Session session) {
    // A single numeric index works only when the update mode allows it; it is range-checked
    // one-based and written zero-based, so index 2 reads, updates and sets field 1.
    if (updateMode.canUpdateCdtWithNumericIndex()) {
      Type type = value.getType();
      PropertyDescriptor[] iProps = type.getDatatype().getInstanceProperties();
      Record record = getRecordToUpdate(value, iProps);
      Value updatedValue = getUpdatedValue(record, type, iProps, scalarIndex.getScalarIndexOneBased(), null, assignValue, idx, updateMode, session);
      return type.valueOf(record.set(session, scalarIndex.getScalarIndexZeroBased(), updatedValue));
    }

    throw new IllegalArgumentException("Invalid index: Cannot use numeric indices into record for update");
  }


  /**
   * A null record becomes an all-null record with one slot per property, so updates can fill it.
   */
  private Record getRecordToUpdate(Value value, PropertyDescriptor[] iProps) {
    Record record = (Record) value.getValue();
    if (record == null) {
      return new Record(value.getType(), new Object[iProps.length]);
    }
    return record;
  }

  /**
   * Checks 1 <= index <= property count, naming the index "#n" when no name was given, then
   * updates the field value with the remaining indices and casts the result to the field type.
   */
  private Value getUpdatedValue(Record record, Type type, PropertyDescriptor[] iProps, int oneBasedIndex, String indexFriendlyName,
      Value assignValue, Value[] remainingIndices, UpdateMode updateMode, Session session) throws InvalidTypeException {
    if (oneBasedIndex < 1 || oneBasedIndex > iProps.length) {
      if (indexFriendlyName == null) {
        indexFriendlyName = "#" + oneBasedIndex;
      }
      throw new AppianRuntimeException(ErrorCode.INVALID_INDEX_INTO_TYPE, indexFriendlyName, type.getTypeName());
    }
    int zeroBasedIndex = oneBasedIndex - 1;
    Type fieldType = iProps[zeroBasedIndex].getType();
    Object fieldValueObject = record.getAtIndex(zeroBasedIndex);
    Value fieldValue = fieldType.valueOf(fieldValueObject);
    Value updatedValue = fieldValue.update(remainingIndices, assignValue, updateMode, session);
    return fieldType.cast(updatedValue, session);
  }

  /**
   * A type whose instanceProperties is null gets a zero-width record.
   */
  public static Record emptyRecord(Type type) {
    PropertyDescriptor[] existingProperties = type.instanceProperties();
    return new Record(type, new Object[existingProperties != null ? existingProperties.length : 0]);
  }

  @Override
  public void toJson(JsonContext jsonContext, Writer writer, Record value, Type type) throws IOException {
    // Writes "null" for a null record, null field storage, or a nil record when the context
    // ignores data on nil; otherwise the fields go inside braces with this same context, while
    // toJsonFields writes them without braces and with the lower-level context.
    if (value == null || value.isStorageValuesNull() ||
        (jsonContext.isIgnoreOtherDataWhenNilIsTrue() && value.isNull())) {
      writer.write("null");
    }
    else {
      writer.write('{');
      toJsonFieldsDirect(false, jsonContext, writer, value, null);
      writer.write('}');
    }
  }

  /**
   * Prefixes the key with '@' when attributes are flattened and the key collides with a parent key.
   */
  static String disambiguateKey(String provisionalKey, Collection<String> parentKeys, boolean flattenAttributes) {
    // Only flattened output is disambiguated: with parent keys {id}, "id" becomes "@id" and "name"
    // stays as is.
    if (flattenAttributes && parentKeys != null) {
      return parentKeys.contains(provisionalKey) ? (DISAMBIGUATE_JSON_KEY + provisionalKey) : provisionalKey;
    }
    return provisionalKey;
  }

  @Override
  public void toJsonFields(boolean alreadyHasOutputItems, JsonContext jsonContext, Writer writer, Record value,
      Type type) throws IOException {
    if (value == null || value.isStorageValuesNull() ||
        (jsonContext.isIgnoreOtherDataWhenNilIsTrue() && value.isNull())) {
      return;
    }
    // Fields are merged into an object the caller has already opened, after any items it wrote.
    toJsonFieldsDirect(alreadyHasOutputItems, jsonContext.getLowerLevelContext(), writer, value, null);
  }

  /**
   * Extracted to allow access to calling another Record, such as 'attributes'.
   */
  public static boolean toJsonFieldsDirect(boolean alreadyHasOutputItems, JsonContext jsonContext, Writer writer, Record value, KeysOptimized parentKeys) throws IOException {
    // Writes "key":value pairs, each preceded by a comma once something has been written, and
    // returns whether anything was written so calls can chain. Null fields are skipped. When
    // flattening, '@attributes' records and '@anyAttribute' dictionaries are inlined at this level
    // and a zero '@nil' can be dropped.
    boolean hasItems = alreadyHasOutputItems;
    Record v = value;
    KeysOptimized keys = v.keys();
    int length = keys.size();
    // Per-property nillable flags, read by omitNullElements by field position.
    Number[] nillable = value.getType().getXsdNillableFlagForInstanceProperty();
    for (int i=0; i<length; i++) {
      Type fieldType = value.getType(i);
      Object fieldStorageValue = v.getAtIndex(i);
      if (fieldStorageValue != null) {
        // parentKeys is non-null only while an '@attributes' record is being inlined, so only
        // those keys are checked against the enclosing record's names.
        String key = disambiguateKey(keys.get(i), parentKeys, jsonContext.isFlattenAttributes());
        if (jsonContext.isFlattenAttributes()) {
          if ("@attributes".equals(key) && fieldType.getStorage() instanceof StorageRecord) {
            // The enclosing record's keys become parent keys, so attribute names that clash with
            // element names get the '@' prefix.
            hasItems = toJsonFieldsDirect(hasItems, jsonContext, writer, (Record)fieldStorageValue, keys);
            continue;
          }
          else if ("@anyAttribute".equals(key) && fieldType.getStorage() instanceof StorageDictionary) {
            hasItems = dictionaryToJsonFieldsDirect(hasItems, jsonContext.getLowerLevelContext(), writer, (Dictionary)fieldStorageValue, parentKeys, keys);
            continue;
          }
          else if (jsonContext.isSkipAtNil() && "@nil".equals(key) && fieldType.getStorage() instanceof StorageIntegerBoolean &&
                  fieldStorageValue instanceof Integer && fieldStorageValue.equals(0)) {
            continue;
          }
          //else pass through
        }
        if (hasItems) {
          writer.write(',');
        }
        boolean outputUnion = false;
        // A union field holding a Variant is written under the union member key whose type matches
        // the Variant's type; if no member matches, the ordinary key and value are written below.
        if (jsonContext.isFlattenUnion() && fieldStorageValue instanceof Variant && fieldType.getStorage() instanceof StorageUnion &&
                !(fieldType.getStorage() instanceof StorageVariantLocalObject)) {
          Variant variant = (Variant) fieldStorageValue;
          Type unionType = variant.getType();
          String[] unionKeys = fieldType.unionKeys();
          Type[] unionTypes = fieldType.unionTypes();
          int unionLength = unionTypes.length;
          for (int unionIndex = 0; unionIndex < unionLength; unionIndex++) {
            Type compareType = unionTypes[unionIndex];
            if (Objects.equals(compareType, unionType)) {
              String unionKey = unionKeys[unionIndex];
              StorageString.toJsonWriter(writer, unionKey);
              writer.write(':');
              // The nillable flag is taken by this field's position even though the value written
              // is the member type's.
              boolean omitNullElements = omitNullElements(unionType, nillable, i);
              unionType.getStorage().toJsonFieldElement(true, jsonContext.getLowerLevelContext(), writer, variant.getValue(), unionType, omitNullElements);
              hasItems = true;
              outputUnion = true;
              break;
            }
          }
        }
        if (!outputUnion) {
          StorageString.toJsonWriter(writer, key);
          writer.write(':');
          boolean omitNullElements = omitNullElements(fieldType, nillable, i);
          fieldType.getStorage().toJsonFieldElement(jsonContext.isShortcircuitCommonVariants(), jsonContext.getLowerLevelContext(), writer, fieldStorageValue, fieldType, omitNullElements);
          hasItems = true;
        }
      }
    }
    return hasItems;
  }

  /**
   * True only for a list field that is not an XSD list and whose nillable flag exists and is not
   * 1; with flags [1,0], a list field at position 1 gives true and at position 0 false, and
   * positions past the flags give false.
   */
  private static boolean omitNullElements(Type fieldType, Number[] nillable, int i) {
    return nillable != null && i < nillable.length && nillable[i].intValue() != 1 && fieldType.isListType() && !fieldType.isXsdList();
  }

  private static String disambiguateDictionaryKey(String provisionalKey, Collection<String> grandparentKeys, Collection<String> parentKeys) {
    boolean parentConflict = parentKeys != null && parentKeys.contains(provisionalKey);
    boolean grandparentConflict = grandparentKeys != null && grandparentKeys.contains(provisionalKey);
    return parentConflict || grandparentConflict ? DISAMBIGUATE_DICTIONARY_JSON_KEY + provisionalKey : provisionalKey;
  }

  /**
   * Extracted to allow access to calling a Dictionary, such as 'anyAttribute'.
   */
  private static boolean dictionaryToJsonFieldsDirect(boolean alreadyHasOutputItems, JsonContext jsonContext, Writer writer, Dictionary value, Collection<String> grandparentKeys, Collection<String> parentKeys) throws IOException {
    // Entries the context marks as skippable are not written; a null wrapped value is written as
    // ":null".
    boolean hasItems = alreadyHasOutputItems;
    Dictionary dictionary = value;
    KeysOptimized keys = dictionary.keys();
    int length = keys.size();
    for (int i=0; i<length; i++) {
      Variant variant = dictionary.getValueAtIndex(i);
      if (!jsonContext.isSkipNullField(variant)) {
        Value v = Type.VARIANT.valueOf(variant);
        if (hasItems) {
          writer.write(',');
        }
        StorageString.toJsonWriter(writer, disambiguateDictionaryKey(keys.get(i), grandparentKeys, parentKeys));
        if (v != null) {
          writer.write(':');
          v.getType().getStorage().toJsonFieldElement(true, jsonContext, writer, v.getValue(), v.getType(), false);
        } else {
          writer.write(":null");
        }
        hasItems = true;
      }
    }
    return hasItems;
  }

  @Override
  public Record fromJson(Type type, JsonReader reader) throws IOException {
    // A JSON null gives a null record, any other non-object value throws; an object is projected
    // onto the type with a fresh sourceKeysUsed array, all false.
    Object immutableDictionaryObject = fromJsonToImmutableDictionary(reader, new KeyToTypeRecord(type), ImmutableDictionary.DEFAULT_KEY_CONFIG);
    if ( immutableDictionaryObject == null || ((Object) JsonReader.NULL).equals(immutableDictionaryObject)) {
      return null;
    }
    else if (!(immutableDictionaryObject instanceof ImmutableDictionary)) {
      throw JsonRuntimeException.receivedButExpected(immutableDictionaryObject, JsonReader.NULL,
          "ImmutableDictionary");
    }
    else {
      ImmutableDictionary immutableDictionary = (ImmutableDictionary) immutableDictionaryObject;
      KeysOptimized sourceKeys = immutableDictionary.keys();
      int sourceKeysSize = sourceKeys.size();
      boolean[] sourceKeysUsed = new boolean[sourceKeysSize]; //automatically initialized to false
      return fromJson( reader.getJsonConstants(), type, immutableDictionary, sourceKeysUsed, false );
    }
  }

  @Override
  public Record fromJsonFields(Type type, JsonReader reader, String excludingField) throws IOException {
    // Reads the fields of an already opened object, leaving out excludingField; an empty object
    // gives a record whose '@nil' attribute may be preset to 0.
    Object jsonToken = reader.next();
    ImmutableDictionary immutableDictionary = fromBracedJsonToImmutableDictionaryExcluding(reader, jsonToken,
        new KeyToTypeRecord(type), Dictionary.DEFAULT_KEY_CONFIG, excludingField);
    if (immutableDictionary.size() == 0) {
      return emptyRecordWithAttributes(type);
    }
    else {
      KeysOptimized sourceKeys = immutableDictionary.keys();
      int sourceKeysSize = sourceKeys.size();
      boolean[] sourceKeysUsed = new boolean[sourceKeysSize]; //automatically initialized to false
      return fromJson(reader.getJsonConstants(), type, immutableDictionary, sourceKeysUsed, false);
    }
  }

  private static Record emptyRecordWithAttributes(Type type) {
    if (FROM_JSON_TRANSFORM_NULL_NIL_AT_TO_NILLABLE_NIL_AT) {
      int atAttributesIndex = type.getInstancePropertyIndex("@attributes");
      if (atAttributesIndex >= 0) {
        PropertyDescriptor[] propertyDescriptors = type.getInstanceProperties();
        PropertyDescriptor propertyDescriptor = propertyDescriptors[atAttributesIndex];
        Type attributesType = propertyDescriptor.getType();
        int atNilIndex = attributesType.getInstancePropertyIndex("@nil");
        if (atNilIndex >= 0) {
          Record attributesRecord = emptyRecord(attributesType);
          Object[] fieldStorageArray = attributesRecord.getFieldStorageValuesAsArray().clone();
          fieldStorageArray[atNilIndex] = 0;
          attributesRecord = new Record(attributesType, fieldStorageArray);
          Record mainRecord = emptyRecord(type);
          Object[] fieldStorageArrayMain = mainRecord.getFieldStorageValuesAsArray().clone();
          fieldStorageArrayMain[atAttributesIndex] = attributesRecord;
          return new Record(type, fieldStorageArrayMain);
        }
      }
    }
    return emptyRecord(type);
  }

  /**
   * Builds the '@attributes' record from the source fields and stores it at the given index.
   * @return the number of fields found (0 or 1)
   */
  private int fromJsonAttributes(JsonConstants jsonConstants, ImmutableDictionary sourceImmutableDictionary,
      Object[] fieldStorageValues, boolean[] sourceKeysUsed, Type attributesType, int instancePropertyAttributesIndex) {
    // Reads attribute fields from the same source dictionary with disambiguate true, so prefixed
    // names such as "@lang" match "lang"; returns 1 when a record was built, including the case
    // where only the '@nil' default of 0 applies, and 0 otherwise.
    int found = 0;
    if (attributesType != null && attributesType.getStorage() instanceof StorageRecord) {
      //returns null if the JSON fields are not found
      Record attributesRecord = fromJson(jsonConstants, attributesType, sourceImmutableDictionary, sourceKeysUsed, true);
      if (attributesRecord != null) {
        ++found;
      }
      else {
        if (FROM_JSON_TRANSFORM_NULL_NIL_AT_TO_NILLABLE_NIL_AT) {
          // If unset, default @nil to false
          int atNilIndex = attributesType.getInstancePropertyIndex("@nil");
          if (atNilIndex >= 0) {
            attributesRecord = emptyRecord(attributesType);
            Object[] fieldStorageArray = attributesRecord.getFieldStorageValuesAsArray().clone();
            fieldStorageArray[atNilIndex] = 0;
            attributesRecord = new Record(attributesType, fieldStorageArray);
            ++found;
          }
        }
      }
      // The slot is written even when no attributes were found, leaving it null.
      fieldStorageValues[instancePropertyAttributesIndex] = attributesRecord;
    }
    return found;
  }

  private int fromJsonAnyAttributes(ImmutableDictionary sourceImmutableDictionary, Object[] fieldStorageValues,
      boolean[] sourceKeysUsed, Type anyAttributeType, int anyAttributeIndex) {
    // Collects every source key no field claimed into the '@anyAttribute' dictionary, with
    // disambiguation prefixes removed. For source {a, b, @@c, @nil} with a already used, the
    // dictionary gets b and c, and @nil is marked used without being counted.
    int found = 0;
    if (anyAttributeType != null && anyAttributeType.getStorage() instanceof StorageDictionary) {
      KeysOptimized sourceKeys = sourceImmutableDictionary.keys();
      int sourceKeysSize = sourceKeys.size();
      int count = 0;
      for( int i = 0; i < sourceKeysSize; i++ ) {
        if (!sourceKeysUsed[i]) {
          String provisionalKey = sourceKeys.get(i);
          if (SPECIAL_INSTANCE_PROPERTIES.contains(provisionalKey)) {
            sourceKeysUsed[i] = true; // mark as found, but uncounted
          }
          else {
            ++count;
          }
        }
      }
      if (count > 0) {
        String[] keys = new String[count];
        Value[] values = new Value[count];
        // The second pass relies on sourceKeysUsed being unchanged since the counting pass, so it
        // fills exactly count slots.
        for( int i = 0, supplementIndex = 0; i < sourceKeysSize; i++ ) {
          if (!sourceKeysUsed[i]) {
            String provisionalKey = sourceKeys.get(i);
            values[supplementIndex] = sourceImmutableDictionary.getValue(provisionalKey);
            keys[supplementIndex] = disambiguateKey(provisionalKey);
            ++supplementIndex;
          }
          //else previously used
        }
        ImmutableDictionary unreferencedFieldsImmutableDictionary = new ImmutableDictionary(keys, values);
        Dictionary anyAttribute = StorageDictionary.fromImmutableDictionary(unreferencedFieldsImmutableDictionary);

        ++found;
        fieldStorageValues[anyAttributeIndex] = anyAttribute;
      }
    }
    return found;
  }

  private static String disambiguateKey(String provisionalKey) {
    if ((provisionalKey.length() > 2) && DISAMBIGUATE_DICTIONARY_JSON_KEY.equals(provisionalKey.substring(0, 2))) {
      return provisionalKey.substring(2);
    }
    else if ((provisionalKey.length() > 1) && provisionalKey.charAt(0) == DISAMBIGUATE_JSON_KEY) {
      return provisionalKey.substring(1);
    }
    else {
      return provisionalKey;
    }
  }

  private static String keyFromProperty(String provisionalKey, boolean disambiguate) {
    return disambiguate && provisionalKey.length() > 0 && provisionalKey.charAt(0) == DISAMBIGUATE_JSON_KEY && !SPECIAL_INSTANCE_PROPERTIES.contains(provisionalKey) ?
      provisionalKey.substring(1) : provisionalKey;
  }

  /**
   * Projects the source dictionary onto the fields of the target record type, marking used source keys.
   * Unmatched source keys may be collected into '@attributes' and '@anyAttribute'. When disambiguating,
   * returns null if no field was found.
   */
  public Record fromJson(JsonConstants jsonConstants, Type targetType, ImmutableDictionary sourceImmutableDictionary,
      boolean[] sourceKeysUsed, boolean disambiguate) {
    // For each target field the source key is looked up exactly, then through the union element
    // names for union types. A key not yet used is marked used, counted in found and converted; a
    // key already used leaves the field null and uncounted.
    KeysOptimized targetProps = targetType.keys();
    int length = targetProps.size();
    Object[] fieldStorageValues = new Object[length]; // data to be initialized in Record
    int instancePropertyAttributesIndex = -1;
    Type attributesType = null;
    int anyAttributeIndex = -1;
    Type anyAttributeType = null;
    int found = 0;
    int atNilTargetIndex = -1;
    for (int i = 0; i < length; i++) {
      String key = keyFromProperty(targetProps.get(i), disambiguate);
      int sourceFieldIndex = sourceImmutableDictionary.getIndex(key); // Default: exact match
      Type fieldType = targetType.getKeyType(i);
      if (sourceFieldIndex == -1 && fieldType.isUnionType()) {
        String[] possibleKeys = KeyToTypeRecord.unionElements(key);
        for (String possibleKey: possibleKeys) {
          sourceFieldIndex = sourceImmutableDictionary.getIndex(possibleKey);
          if (sourceFieldIndex != -1) {
            key = possibleKey;
            break;
          }
        }
      }
      if (sourceFieldIndex != -1) {
        if (!sourceKeysUsed[sourceFieldIndex]) {
          found++;
          sourceKeysUsed[sourceFieldIndex] = true;
          Value value = sourceImmutableDictionary.get(key);
          if (value != null) {
            fieldStorageValues[i] = fieldStorageValueOfType(value, fieldType);
          }
        }
      } else {
        // '@attributes' and '@anyAttribute' slots are only remembered here and filled from
        // leftover keys after the loop.
        if ("@attributes".equals(key)) {
          instancePropertyAttributesIndex = i;
          attributesType = fieldType;
        } else if ("@anyAttribute".equals(key)) {
          anyAttributeIndex = i;
          anyAttributeType = fieldType;
        } else if (disambiguate && "@nil".equals(key)) {
          atNilTargetIndex = i;
        }
        // A choice-group field whose key equals one of its union keys counts as found and takes
        // the value stored under that key.
        if (fieldType.ixXsdChoiceGroup()) {
          String[] unionKeys = fieldType.unionKeys();
          int unionLength = unionKeys.length;
          for (int unionIndex = 0; unionIndex < unionLength; unionIndex++) {
            if (key.equals(unionKeys[unionIndex])) {
              ++found;
              if (sourceFieldIndex >= 0) {
                sourceKeysUsed[sourceFieldIndex] = true;
              }
              Value value = sourceImmutableDictionary.get(key);
              if (value != null) {
                fieldStorageValues[i] = fieldStorageValueOfType(value, fieldType);
              }
              break;
            }
          }
        }
      }
    }
    // Leftovers are handled only when some field stayed unfilled; the type key is marked used
    // first so it does not land in '@anyAttribute', and attributes claim their keys before
    // anyAttribute gathers the rest.
    if (found < length) {
      int sourceTypeIndex = sourceImmutableDictionary.getIndex(jsonConstants.getTypeKey());
      if (sourceTypeIndex >= 0) {
        sourceKeysUsed[sourceTypeIndex] = true; // Mark the type key as used
      }
      found += fromJsonAttributes(jsonConstants, sourceImmutableDictionary, fieldStorageValues, sourceKeysUsed, attributesType,
          instancePropertyAttributesIndex);
      found += fromJsonAnyAttributes(sourceImmutableDictionary, fieldStorageValues, sourceKeysUsed, anyAttributeType, anyAttributeIndex);
    }
    // In nested attribute mode a match of nothing returns null, which fromJsonAttributes turns
    // into a '@nil' default or a null slot.
    if (disambiguate) {
      if (found == 0) {
        return null;
      }
    }
    // A boolean '@nil' field absent from the source is set to 0, and only in nested attribute
    // mode.
    if (FROM_JSON_TRANSFORM_NULL_NIL_AT_TO_NILLABLE_NIL_AT) {
      if (disambiguate) {
        if (atNilTargetIndex >= 0) {
          int sourceFieldIndex = sourceImmutableDictionary.getIndex("@nil");
          if (sourceFieldIndex == -1) {
            Type fieldType = targetType.getKeyType(atNilTargetIndex);
            if (Type.BOOLEAN.equals(fieldType)) {
              fieldStorageValues[ atNilTargetIndex ] = 0;
            }
          }
        }
      }
    }
    return new Record(targetType, fieldStorageValues);
  }

  /**
   * Follows the same steps as fromJson, with the same inputs and result; fromJsonAttributes calls
   * fromJson rather than this method.
   */
  public Record fromJsonWorking(JsonConstants jsonConstants, Type targetType, ImmutableDictionary sourceImmutableDictionary,
      boolean[] sourceKeysUsed, boolean disambiguate) {
    KeysOptimized targetProps = targetType.keys();
    int length = targetProps.size();
    Object[] fieldStorageValues = new Object[length];
    int instancePropertyAttributesIndex = -1;
    Type attributesType = null;
    int anyAttributeIndex = -1;
    Type anyAttributeType = null;
    int found = 0;
    int atNilTargetIndex = -1;
    for (int i = 0; i < length; i++) {
      String key = keyFromProperty(targetProps.get(i), disambiguate);
      int sourceFieldIndex = sourceImmutableDictionary.getIndex(key);
      Type fieldType = targetType.getKeyType(i);
      if (sourceFieldIndex == -1 && fieldType.isUnionType()) {
        String[] possibleKeys = KeyToTypeRecord.unionElements(key);
        for (String possibleKey: possibleKeys) {
          sourceFieldIndex = sourceImmutableDictionary.getIndex(possibleKey);
          if (sourceFieldIndex != -1) {
            key = possibleKey;
            break;
          }
        }
      }
      if (sourceFieldIndex != -1) {
        if (!sourceKeysUsed[sourceFieldIndex]) {
          found++;
          sourceKeysUsed[sourceFieldIndex] = true;
          Value value = sourceImmutableDictionary.get(key);
          if (value != null) {
            fieldStorageValues[i] = fieldStorageValueOfType(value, fieldType);
          }
        }
      } else {
        if ("@attributes".equals(key)) {
          instancePropertyAttributesIndex = i;
          attributesType = fieldType;
        } else if ("@anyAttribute".equals(key)) {
          anyAttributeIndex = i;
          anyAttributeType = fieldType;
        } else if (disambiguate && "@nil".equals(key)) {
          atNilTargetIndex = i;
        }
        if (fieldType.ixXsdChoiceGroup()) {
          String[] unionKeys = fieldType.unionKeys();
          int unionLength = unionKeys.length;
          for (int unionIndex = 0; unionIndex < unionLength; unionIndex++) {
            if (key.equals(unionKeys[unionIndex])) {
              ++found;
              if (sourceFieldIndex >= 0) {
                sourceKeysUsed[sourceFieldIndex] = true;
              }
              Value value = sourceImmutableDictionary.get(key);
              if (value != null) {
                fieldStorageValues[i] = fieldStorageValueOfType(value, fieldType);
              }
              break;
            }
          }
        }
      }
    }
    if (found < length) {
      int sourceTypeIndex = sourceImmutableDictionary.getIndex(jsonConstants.getTypeKey());
      if (sourceTypeIndex >= 0) {
        sourceKeysUsed[sourceTypeIndex] = true;
      }
      found += fromJsonAttributes(jsonConstants, sourceImmutableDictionary, fieldStorageValues, sourceKeysUsed, attributesType,
          instancePropertyAttributesIndex);
      found += fromJsonAnyAttributes(sourceImmutableDictionary, fieldStorageValues, sourceKeysUsed, anyAttributeType, anyAttributeIndex);
    }
    if (disambiguate) {
      if (found == 0) {
        return null;
      }
    }
    if (FROM_JSON_TRANSFORM_NULL_NIL_AT_TO_NILLABLE_NIL_AT) {
      if (disambiguate) {
        if (atNilTargetIndex >= 0) {
          int sourceFieldIndex = sourceImmutableDictionary.getIndex("@nil");
          if (sourceFieldIndex == -1) {
            Type fieldType = targetType.getKeyType(atNilTargetIndex);
            if (Type.BOOLEAN.equals(fieldType)) {
              fieldStorageValues[ atNilTargetIndex ] = 0;
            }
          }
        }
      }
    }
    return new Record(targetType, fieldStorageValues);
  }


  /**
   * An exact type match keeps the raw storage, a VARIANT field wraps the whole Value in a Variant,
   * and any other type is cast with the default session.
   */
  private static Object fieldStorageValueOfType(Value value, Type fieldType) {
    if (value.getType().equals(fieldType)) {
      return value.getValue();
    } else if (Type.VARIANT.equals(fieldType)) {
      return new Variant(value);
    } else {
      return fieldType.castStorage(value, DefaultSession.getDefaultSession());
    }
  }

  @Override
  public KeysValues asKeysValues(Record value, boolean visibleOnly) {
    // Keys and field values are returned in field order; a null record gives null.
    if (value == null) {
      return null;
    }
    return new KeysValues(value.keys().getKeys(), value.getFields());
  }

  @Override
  public Value<Record> fromKeysValuesInto(String[] keys, Value[] values, Type type, Session session) {
    // Null keys or values give a null record; names are matched case-sensitively and paired with
    // values by position, unknown names are skipped and null values leave their field null.
    if (keys == null || values == null) {
      return type.valueOf((Record) null);
    }
    int length = type.getKeyLength();
    Object[] fieldArray = new Object[length];
    int keysLength = keys.length;
    for (int i = 0; i < keysLength; i++) {
      String keyToFetch = keys[i];
      int fieldIndex = type.getKeyIndexCaseSensitiveOr(keyToFetch, -1);
      if (fieldIndex >= 0) {
        Type fieldType = type.getKeyType(fieldIndex);
        Value fieldValue = values[i];
        if (fieldValue != null) {
          fieldArray[fieldIndex] = fieldType.equals(fieldValue.getType()) ?
              fieldValue.getValue() :
              fieldType.castStorage(fieldValue, session);
        }
        //else skip (primitive defaultValue) or allow null (complex defaultValue)
      }
      else {
        //skip (unknown key for this type)
      }
    }
    return type.valueOf(new Record(type, fieldArray));
  }

  @Override
  protected LensLevel lensInto(Lens lensInto, Type lensIntoContainingType, Select.SelectIndex requestedIndex, DataProtocolKey key) {
    // Resolves one lens step into a record field: a null key throws, the record level must not be
    // null, a String gives one LensLevelKey for that field and a String[] gives a vector; any
    // other key class throws.
    KeysOptimized keysOptimized = lensIntoContainingType.keys();
    Object keyValue = requestedIndex.getIndexValue().getValue();
    if (keyValue == null) {
      throw new DataProtocolRuntimeException("Invalid null request key CDT type [" + lensIntoContainingType + "]");
    }
    ReadDataProtocol dataProtocol = lensInto.getDataProtocol();
    requireLensLevelNotNull(dataProtocol, key, lensIntoContainingType);
    if (keyValue instanceof String) {
      String keyValueString = (String) keyValue;
      // indexOf is an exact lookup, so names differing only in case are rejected.
      int index = keysOptimized.indexOf(keyValueString);
      if (index == -1) {
        throw new DataProtocolRuntimeException("Invalid key [" + keyValueString + "] for CDT type [" + lensIntoContainingType + "]");
      }
      Type keyType = lensIntoContainingType.getKeyType(index);
      if (keyType == null) {
        throw new DataProtocolRuntimeException("Invalid null CDT key type for CDT type [" + lensIntoContainingType + "]");
      }
      return new LensLevelKey(keyValueString, keyType, key.appendField(keyValueString));
    }
    else if (keyValue instanceof String[]) {
      return lensInto(lensInto, lensIntoContainingType, (String[]) keyValue, key);
    }
    else {
      throw new DataProtocolRuntimeException("Invalid key type [" + keyValue.getClass().getSimpleName() + "] for CDT type ["+lensIntoContainingType+"]; expected String or list of String");
    }
  }

  @Override
  protected LensLevelKeyVector lensAllInto(Lens lensInto, Type lensIntoContainingType, DataProtocolKey key) {
    // "All" stands for every field name of the type, in type order, passed to the String[] form.
    ReadDataProtocol dataProtocol = lensInto.getDataProtocol();
    requireLensLevelNotNull(dataProtocol, key, lensIntoContainingType);
    // Interpret the "all" as the list of all of the keys of the type.
    return lensInto(lensInto, lensIntoContainingType, lensIntoContainingType.keys().getKeys(), key);
  }

  /**
   * Builds parallel arrays of field types and child keys for the requested names; a single unknown
   * name makes the whole call throw, and the given name array itself goes into the vector.
   */
  private LensLevelKeyVector lensInto(Lens lensInto, Type lensIntoContainingType, String[] keyValueStringArray, DataProtocolKey key) {
    KeysOptimized keysOptimized = lensIntoContainingType.keys();
    int length = keyValueStringArray.length;
    Type[] keyTypeArray = new Type[length];
    DataProtocolKey[] keyArray = new DataProtocolKey[length];
    for (int i=0; i<length; i++) {
      int index = keysOptimized.indexOf(keyValueStringArray[i]);
      if (index == -1) {
        throw new DataProtocolRuntimeException("Invalid key [" + keyValueStringArray[i] + "] for CDT type [" + lensIntoContainingType + "]");
      }
      keyTypeArray[i] = lensIntoContainingType.getKeyType(index);
      keyArray[i] = key.appendField(keyValueStringArray[i]);
    }
    return new LensLevelKeyVector(keyValueStringArray, keyTypeArray, keyArray);
  }
}
