/*
 * Converts RecordAction references between storage values, typed-value storage, parameters and
 * JSON, and resolves property selection on them. String forms go through
 * LiteralObjectReferencePropertyEncoder.decodeUuid, which yields an object-property UUID and an
 * object UUID. The literal storage type factory from EvaluationEnvironment then builds the
 * RecordAction from that pair, and storageValueOf, fromTypedValueStorage and fromJson all take
 * this route. toJson writes asParameter as a JSON string, so fromJson reads it back only when that
 * string is one decodeUuid accepts.
 */
package com.torneno.core.expr.portable.storage;

import com.torneno.core.data.LiteralObjectReferencePropertyEncoder;
import com.torneno.core.data.RecordAction;
import com.torneno.core.expr.portable.JsonContext;
import com.torneno.core.expr.portable.JsonReader;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.core.expr.tree.Select;
import com.torneno.core.util.ByteProcessingOutputStream;
import com.torneno.core.util.PortableArrayUtils;

import java.io.IOException;
import java.io.Writer;

public class StorageRecordAction extends StorageLiteralObjectReference<RecordAction> {

  private static final StorageRecordAction INSTANCE = new StorageRecordAction();

  public static StorageRecordAction getInstance() {
    return INSTANCE;
  }

  @Override
  public StorageArray getArrayStorage() {
    return null;
  }

  @Override
  public Class<RecordAction> getStorageClass() {
    return RecordAction.class;
  }

  @Override
  public boolean isInstance(Object o) {
    return o instanceof RecordAction;
  }

  @Override
  public RecordAction[] newArray(int size) {
    // Unlike the other storages here, every size gets a new array, zero included.
    return new RecordAction[size];
  }

  private static final int MEMORY_WEIGHT = 1;
  @Override
  public long getMemoryWeight(RecordAction storageValue) {
    return storageValue == null ? 0 : MEMORY_WEIGHT;
  }

  @Override
  public RecordAction toTypedValueStorage(Type<RecordAction> expectedType, Object storageValue) {
    if (storageValue == null) {
      return null;
    }
    if (storageValue instanceof RecordAction) {
      return (RecordAction) storageValue;
    }
    // Only RecordAction instances pass here; strings are not decoded, unlike in
    // fromTypedValueStorage.
    throw new StorageConversionException("Unhandled storage type: " + storageValue.getClass());
  }

  @Override
  public RecordAction fromTypedValueStorage(Type<RecordAction> expectedType, Object typedValueStorage) {
    if (typedValueStorage == null) {
      return null;
    }
    if (typedValueStorage instanceof String) {
      // An empty string gives null instead of being passed to decodeUuid.
      if ("".equals(typedValueStorage)) {
        return null;
      } else {
        final LiteralObjectReferencePropertyEncoder.DecodedObjectProperty decodedRecordActionUuid = LiteralObjectReferencePropertyEncoder.decodeUuid((String) typedValueStorage);
        // The factory receives the decoded property UUID first and the object UUID second.
        return EvaluationEnvironment.getLiteralStorageTypeFactory()
            .createRecordAction(decodedRecordActionUuid.getObjectPropertyUuid(), 
                                decodedRecordActionUuid.getObjectUuid());
      }
    } 
    if(typedValueStorage instanceof RecordAction){
      return (RecordAction)typedValueStorage;
    }
    throw new StorageConversionException("Unhandled storage type: " + typedValueStorage);
  }

  @Override
  public Object asParameter(Type expectedType, Object storageValue) {
    if (storageValue == null) return null;
    return ((RecordAction) storageValue).asParameter();
  }

  @Override
  public RecordAction storageValueOf(Type expectedType, Object value) {
    if (value == null) {
      return null;
    }
    if (value instanceof RecordAction) {
      return (RecordAction) value;
    }
    // Strings are decoded even when empty; only fromTypedValueStorage maps "" to null.
    if (value instanceof String) {
      final LiteralObjectReferencePropertyEncoder.DecodedObjectProperty decodedUuid = LiteralObjectReferencePropertyEncoder.decodeUuid((String) value);
      return EvaluationEnvironment.getLiteralStorageTypeFactory()
          .createRecordAction(decodedUuid.getObjectPropertyUuid(), decodedUuid.getObjectUuid());
    }
    throw storageValueOfError(expectedType, value);
  }

  /**
   * A null value yields defaultValue, or a NULL-typed null when no default is given. The first
   * index names a property. Names starting with an underscore go to
   * doSelect_fromSpecialProperties; any other name must use dot indexing and is looked up with
   * getProperty. The remaining indices are then applied to that property's value, so indices
   * [name, 0] fetch "name" and then select 0 from it.
   */
  @Override
  protected Value doSelect(Value<RecordAction> value, Select.SelectIndex[] indices, Value defaultValue, Session session, boolean isInsideSysRule) {

    // Outside system rules the parent's doSelect runs first, so any exception it throws ends
    // selection here.
    if (!isInsideSysRule) {
      super.doSelect(value, indices, defaultValue, session, isInsideSysRule);
    }

    if (value.isNull()) {
      return defaultValue == null ? Type.NULL.valueOf(null) : defaultValue;
    }

    final RecordAction recordAction = value.getValue();
    final String index = indices[0].getIndexValue().toString();
    final boolean isSpecialProp = index.startsWith("_");

    // Special properties are accepted with any index type; ordinary property names only with DOT.
    if (indices[0].getIndexType() != Select.SelectIndex.IndexType.DOT && !isSpecialProp) {
      throw new UnsupportedOperationException("Record Actions can only be indexed into using dot indexing");
    }

    // Copies the indices without the first one, which is consumed here; indices[0] has already
    // been read, so at least one index must be present.
    final Select.SelectIndex[] remainingIndices = PortableArrayUtils.removeAtIndexInto(indices, 0, new Select.SelectIndex[indices.length - 1]);
    if (isSpecialProp) {
      return doSelect_fromSpecialProperties(value, index, remainingIndices, defaultValue, session, isInsideSysRule);
    }

    try {
      final Value selected = recordAction.getProperty(index);
      return selected.select(remainingIndices, defaultValue, session, isInsideSysRule);
    } catch (IllegalArgumentException e) {
      // With a default present, Storage.FallbackToDefault is signalled first; with no default, the
      // IllegalArgumentException from getProperty propagates unchanged.
      Storage.FallbackToDefault.signalIfNotNull(defaultValue);
      throw e;
    }
  }

  @Override
  public void writeBytesOfValue(ByteProcessingOutputStream outputStream, Type<RecordAction> type, RecordAction value) {
    // Only hashCode is written, so two actions with equal hash codes produce identical bytes.
    outputStream.writeInt(value.hashCode());
  }

  @Override
  public void toJson(JsonContext jsonContext, Writer writer, RecordAction value, Type type) throws IOException {
    if (value == null) {
      writer.write("null");
    } else {
      StorageString.toJsonWriter(writer, value.asParameter());
    }
  }

  @Override
  public RecordAction fromJson(Type type, JsonReader reader) throws IOException {
    // A null string from the reader gives null; any other string is decoded the same way as in
    // storageValueOf.
    final String recordActionUuid = reader.nextString();
    if (recordActionUuid == null) {
      return null;
    }

    final LiteralObjectReferencePropertyEncoder.DecodedObjectProperty decodedRecordActionUuid = LiteralObjectReferencePropertyEncoder.decodeUuid(recordActionUuid);
    return EvaluationEnvironment.getLiteralStorageTypeFactory()
        .createRecordAction(decodedRecordActionUuid.getObjectPropertyUuid(), decodedRecordActionUuid.getObjectUuid());
  }


}
