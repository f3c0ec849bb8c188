/*
 * Stores and converts RecordField values for expressions, using one shared instance. Strings
 * become RecordField values by decoding them with LiteralObjectReferencePropertyEncoder.decodeUuid
 * and passing the resulting property UUID, object UUID and relationship path to the evaluation
 * environment's literal storage type factory. fromTypedValueStorage, storageValueOf and fromJson
 * all take this path, but only fromTypedValueStorage strips the record field prefix first and maps
 * an empty remainder to null. doSelect rejects the "ui" index, returns the default for a null
 * field, sends indices starting with "_" to the special properties, and otherwise reads a named
 * property by dot index and applies the remaining indices to it.
 */
package com.torneno.core.expr.portable.storage;

import com.torneno.core.data.LiteralObjectReferencePropertyEncoder;
import com.torneno.core.data.RecordField;
import com.torneno.core.expr.portable.JsonContext;
import com.torneno.core.expr.portable.JsonReader;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.core.expr.tree.LiteralObjectReference;
import com.torneno.core.expr.tree.Select;
import com.torneno.core.util.ByteProcessingOutputStream;
import com.torneno.core.util.PortableArrayUtils;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.io.IOException;
import java.io.Writer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This type of StorageAtom represents a RecordField object.
 */
public class StorageRecordField extends StorageLiteralObjectReference<RecordField> {

  private static final Logger LOG = LoggerFactory.getLogger(StorageRecordField.class);

  /**
   * Every non-null RecordField counts as one unit of memory whatever it holds; getMemoryWeight
   * gives null a weight of 0.
   */
  private static final int MEMORY_WEIGHT = 1;

  private static final StorageRecordField INSTANCE = new StorageRecordField();

  public static StorageRecordField getInstance() {
    return INSTANCE;
  }
  
  
  @Override
  public StorageArray getArrayStorage() {
    // No array storage is reported from this atom's side.
    return null;
  }

  /**
   * @see com.torneno.core.expr.portable.storage.StorageAtom#getStorageClass()
   */
  @Override
  public Class<RecordField> getStorageClass() {
      return RecordField.class;
  }

  /**
   * @see com.torneno.core.expr.portable.storage.StorageAtom#isInstance(Object)
   */
  @Override
  public boolean isInstance(Object o) {
      return o instanceof RecordField;
  }
  
  /**
   * @see com.torneno.core.expr.portable.storage.StorageAtom#newArray(int)
   */
  @Override
  public RecordField[] newArray(int size) {
      return new RecordField[size];
  }

  /**
   * @see com.torneno.core.expr.portable.storage.StorageAtom#getMemoryWeight(Object)
   */
  @Override
  public long getMemoryWeight(RecordField storageValue) {
       return storageValue == null ? 0 : MEMORY_WEIGHT;
  }

  /**
   * @see com.torneno.core.expr.portable.storage.StorageAtom#toTypedValueStorage(com.torneno.core.expr.portable.Type, Object)
   */
  @Override
  public RecordField toTypedValueStorage(Type<RecordField> expectedType, Object storageValue) {
      // Only null or an existing RecordField is accepted here; a String or any other type throws,
      // unlike fromTypedValueStorage.
      if(storageValue == null) {
          return null;
      }
      if(storageValue instanceof RecordField) {
          return (RecordField) storageValue;
      }
      throw new StorageConversionException("Unhandled storage type: " + storageValue.getClass());
  }

  /**
   * Converts an encoded string, null or a RecordField to a RecordField
   * @see {@link com.torneno.core.expr.portable.storage.Storage#fromTypedValueStorage(com.torneno.core.expr.portable.Type, java.lang.Object) }
   * @param expectedType requested value type
   * @param typedValueStorage RecordField or a String holding the encoded UUID of the RecordField that will be created.
   * @return RecordField
   */
  @Override
  public RecordField fromTypedValueStorage(Type<RecordField> expectedType, Object typedValueStorage) {
      if (typedValueStorage == null) {
          return null;
      }
      else if (typedValueStorage instanceof String) {
          // String.replace removes every occurrence of the prefix, so a string that holds nothing
          // but the prefix becomes empty and returns null below.
          final String recordFieldUuid = ((String) typedValueStorage).replace(LiteralObjectReference.RECORD_FIELD_PREFIX, "");
          if(recordFieldUuid.isEmpty()) {
              return null;
          }
          // The decoded object supplies the three parts the factory needs: the object property
          // UUID, the object UUID and the relationship path.
          final LiteralObjectReferencePropertyEncoder.DecodedObjectProperty decodedRecordField = LiteralObjectReferencePropertyEncoder.decodeUuid(recordFieldUuid);
          return EvaluationEnvironment.getLiteralStorageTypeFactory().createRecordField(decodedRecordField.getObjectPropertyUuid(), decodedRecordField.getObjectUuid(), decodedRecordField.getRelationshipPath());
      }
      else if (typedValueStorage instanceof RecordField) {
          return (RecordField) typedValueStorage;
      }
      else {
          // The message includes the value itself rather than only its class, unlike
          // toTypedValueStorage.
          throw new StorageConversionException("Unhandled storage type: " + typedValueStorage);
      }
  }

  /**
   * @see com.torneno.core.expr.portable.storage.StorageAtom#asParameter(Type, Object)
   */
  @Override
  public Object asParameter(Type expectedType, Object storageValue) {
    // Null passes through; otherwise the field's own parameter form is returned.
    return storageValue == null ? null : ((RecordField)storageValue).asParameter();
  }

  /**
   * @see com.torneno.core.expr.portable.storage.StorageAtom
   * #storageValueOf(com.torneno.core.expr.portable.Type, java.lang.Object)
   */
  @Override
  public RecordField storageValueOf(Type expectedType, Object value) {
      if (value == null) {
          return null;
      }
      else if (value instanceof RecordField) {
          return (RecordField) value;
      }
      else if (value instanceof String) {
          // The string goes straight to decodeUuid, with no prefix removal and no empty-string
          // check.
          final LiteralObjectReferencePropertyEncoder.DecodedObjectProperty decodedRecordField = LiteralObjectReferencePropertyEncoder.decodeUuid((String) value);
          return EvaluationEnvironment.getLiteralStorageTypeFactory().createRecordField(decodedRecordField.getObjectPropertyUuid(), decodedRecordField.getObjectUuid(), decodedRecordField.getRelationshipPath());
      }
      else {
          throw storageValueOfError(expectedType, value);
      }
  }

  /**
   * @see com.torneno.core.expr.portable.storage.Storage
   * #doSelect(com.torneno.core.expr.portable.Value, com.torneno.core.expr.tree.Select.SelectIndex[],
   * com.torneno.core.expr.portable.Value, com.torneno.core.expr.portable.common.Session, boolean)
   */
  @Override
  protected Value doSelect(Value<RecordField> value, Select.SelectIndex[] indices, Value defaultValue, Session session, boolean isInsideSysRule) {

    // This check runs before the null check, so asking for "ui" throws even on a null field.
    // indices must hold at least one entry, because indices[0] is read without a length check.
    if (indices[0].getIndexValue().getValue() != null && "ui".equals(indices[0].getIndexValue().getValue())){
      throw new AppianRuntimeException(ErrorCode.RECORD_FIELD_METADATA_MISSING_INTERFACE);
    }

    // The superclass result is discarded; the call matters only for what it does or throws, and it
    // is skipped inside system rules.
    if (!isInsideSysRule) {
      super.doSelect(value, indices, defaultValue, session, isInsideSysRule);
    }

    // A null field gives the caller's default, or a typed null when no default was passed.
    if (value.isNull()) {
      return defaultValue == null? Type.NULL.valueOf(null) : defaultValue;
    }

    final RecordField recordField = value.getValue();

    final String index = indices[0].getIndexValue().toString();
    // A leading underscore marks a special property, which is exempt from the dot-only rule below.
    boolean isSpecialProp = index.startsWith("_");
    // A non-dot index on an ordinary property name is rejected; for example, a dot index "name" is
    // allowed, while a bracket index "name" throws.
    if (indices[0].getIndexType() != Select.SelectIndex.IndexType.DOT && !isSpecialProp) {
      throw new UnsupportedOperationException("Record Fields can only be indexed into using dot indexing");
    }
    // The first index is consumed here; for indices [a, b, c], the property a is read and [b, c]
    // are then applied to its value.
    Select.SelectIndex[] remainingIndices = PortableArrayUtils.removeAtIndexInto(indices, 0, new Select.SelectIndex[indices.length - 1]);
    if (isSpecialProp)
      return doSelect_fromSpecialProperties(value, index, remainingIndices, defaultValue, session, isInsideSysRule);
    try {
      final Value selected = recordField.getProperty(index);
      return selected.select(remainingIndices, defaultValue, session, isInsideSysRule);
    } catch (IllegalArgumentException e) {
      // When a default was supplied, signalIfNotNull is given it before the original exception is
      // rethrown unchanged.
      Storage.FallbackToDefault.signalIfNotNull(defaultValue);
      throw e;
    }

  }

  /**
   * @see Storage#deepCopyOf(Object)
   */
  @Override
  public RecordField deepCopyOf(RecordField object) {
    // The same instance is returned, so any "copy" shares the RecordField object.
    return object;
  }

  @Override
  public void writeBytesOfValue(ByteProcessingOutputStream outputStream, Type<RecordField> type, RecordField value) {
    // Only the hash code is written, so two fields with equal hash codes produce identical bytes.
    outputStream.writeInt(value.hashCode());
  }

  @Override
  public void toJson(JsonContext jsonContext, Writer writer, RecordField value, Type type) throws IOException{
    if (value == null) {
      writer.write("null");
    } else {
      // A non-null field is written as a JSON string of its parameter form, and null as the JSON
      // literal null.
      StorageString.toJsonWriter(writer, value.asParameter());
    }
  }

  @Override
  public RecordField fromJson(Type type, JsonReader reader) throws IOException {
    // A null from the reader yields a null field without decoding.
    final String recordFieldUuid = reader.nextString();
    if (recordFieldUuid == null) {
      return null;
    }
    
    LiteralObjectReferencePropertyEncoder.DecodedObjectProperty decodedObjectProperty = LiteralObjectReferencePropertyEncoder.decodeUuid(recordFieldUuid);
    // As in storageValueOf, the string is decoded as is, with no prefix stripping.
    return EvaluationEnvironment.getLiteralStorageTypeFactory().createRecordField(decodedObjectProperty.getObjectPropertyUuid(), decodedObjectProperty.getObjectUuid(), decodedObjectProperty.getRelationshipPath());
  }
}
