/*
 * Adapts RecordRelationshipReference values to the expression engine's storage contract through
 * one shared instance. It converts raw inputs and typed-value storage into stored references,
 * writes them to bytes and JSON, and resolves property selection on them. A string becomes a
 * reference by decoding it with LiteralObjectReferencePropertyEncoder.decodeUuid and then passing
 * the decoded property uuid, object uuid and relationship path to the factory from
 * EvaluationEnvironment.getLiteralStorageTypeFactory(). Typed-value storage and deep copies hold
 * the reference object itself. Array values go to StorageRecordRelationshipArray, which points
 * back to this instance for its elements.
 */
package com.torneno.core.expr.portable.storage;

import com.torneno.core.data.LiteralObjectReferencePropertyEncoder;
import com.torneno.core.data.RecordRelationshipReference;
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

import java.io.IOException;
import java.io.Writer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StorageRecordRelationship extends StorageLiteralObjectReference<RecordRelationshipReference> {

  private final static Logger LOG = LoggerFactory.getLogger(StorageRecordRelationship.class);

  private static final int MEMORY_WEIGHT = 1;
  /**
   * Eagerly created singleton, returned both by getInstance and by
   * StorageRecordRelationshipArray.getComponentStorage.
   */
  private static final StorageRecordRelationship INSTANCE = new StorageRecordRelationship();

  public static StorageRecordRelationship getInstance() {
    return INSTANCE;
  }

  @Override
  public StorageArray getArrayStorage() {
    return StorageRecordRelationshipArray.getInstance();
  }

  @Override
  public Class<RecordRelationshipReference> getStorageClass() {
    return RecordRelationshipReference.class;
  }

  @Override
  public boolean isInstance(Object o) {
    return o instanceof RecordRelationshipReference;
  }

  @Override
  public RecordRelationshipReference[] newArray(int size) {
    return new RecordRelationshipReference[size];
  }

  @Override
  public long getMemoryWeight(RecordRelationshipReference storageValue) {
    // Every non-null reference has a flat weight of 1 whatever it contains, and null weighs 0.
    return storageValue == null ? 0 : MEMORY_WEIGHT;
  }

  @Override
  public RecordRelationshipReference toTypedValueStorage(Type<RecordRelationshipReference> expectedType, Object storageValue) {
    if (storageValue == null) {
      return null;
    }
    else if (storageValue instanceof RecordRelationshipReference) {
      return (RecordRelationshipReference) storageValue;
    } else {
      throw new StorageConversionException("Unhandled storage type: " + storageValue.getClass());
    }
  }

  @Override
  public RecordRelationshipReference fromTypedValueStorage(Type<RecordRelationshipReference> expectedType, Object typedValueStorage) {
    if (typedValueStorage == null) {
      return null;
    } else if (typedValueStorage instanceof String) {
      // replace removes every occurrence of RECORD_RELATIONSHIP_PREFIX, not just a leading one, so
      // the prefix followed by an encoded id leaves only the encoded id for the decoder.
      String recordRelationshipUuid = ((String) typedValueStorage).replace(LiteralObjectReference.RECORD_RELATIONSHIP_PREFIX, "");
      // A string that held only the prefix, or nothing at all, yields null and never reaches the
      // decoder.
      if (recordRelationshipUuid.isEmpty()) {
        return null;
      }
      LiteralObjectReferencePropertyEncoder.DecodedObjectProperty decodedRecordRelationship = LiteralObjectReferencePropertyEncoder.decodeUuid(recordRelationshipUuid);

      return EvaluationEnvironment.getLiteralStorageTypeFactory().createRecordRelationship(
          decodedRecordRelationship.getObjectPropertyUuid(),
          decodedRecordRelationship.getObjectUuid(),
          decodedRecordRelationship.getRelationshipPath()
      );
    } else if (typedValueStorage instanceof RecordRelationshipReference) {
      return (RecordRelationshipReference) typedValueStorage;
    } else {
      throw new StorageConversionException("Unhandled storage type: " + typedValueStorage);
    }
  }

  @Override
  public Object asParameter(Type expectedType, Object storageValue) {
    if (storageValue == null) {
      return null;
    } else {
      return ((RecordRelationshipReference) storageValue).asParameter();
    }
  }

  @Override
  public RecordRelationshipReference storageValueOf(Type expectedType, Object value) {
    if (value == null) {
      return null;
    }
    else if (value instanceof RecordRelationshipReference) {
      return (RecordRelationshipReference) value;
    }
    else if (value instanceof String) {
      LiteralObjectReferencePropertyEncoder.DecodedObjectProperty decodedRecordRelationship =
          LiteralObjectReferencePropertyEncoder.decodeUuid((String) value);

      return EvaluationEnvironment.getLiteralStorageTypeFactory().createRecordRelationship(
          decodedRecordRelationship.getObjectPropertyUuid(),
          decodedRecordRelationship.getObjectUuid(),
          decodedRecordRelationship.getRelationshipPath()
      );
    }
    else {
      throw storageValueOfError(expectedType, value);
    }
  }

  @Override
  protected Value doSelect(Value<RecordRelationshipReference> value, Select.SelectIndex[] indices, Value defaultValue,
          Session session, boolean isInsideSysRule) {
    // The parent handler runs only outside system rules; inside them, selection starts directly at
    // the null check below.
    if (!isInsideSysRule) {
      // Run the parent's selection handling; its result is not used here.
      super.doSelect(value, indices, defaultValue, session, isInsideSysRule);
    }

    // A null reference cannot be indexed into, so the caller's default is returned, or a
    // NULL-typed null value when no default was given.
    if (value.isNull()) {
      return defaultValue == null ? Type.NULL.valueOf(null) : defaultValue;
    }

    RecordRelationshipReference recordRelationshipReference = value.getValue();

    final String index = indices[0].getIndexValue().toString();
    // Names that start with an underscore are special properties and are exempt from the dot-only
    // rule; any other index that is not a dot index throws.
    final boolean isSpecialProp = index.startsWith("_");
    if (indices[0].getIndexType() != Select.SelectIndex.IndexType.DOT && !isSpecialProp) {
      throw new UnsupportedOperationException("Record relationships can only be indexed into using dot indexing");
    }

    // Builds a new array of length n-1 holding the indices after the first one: for [.a, .b, .c]
    // this selects "a" here and hands [.b, .c] to the select method of the selected value.
    Select.SelectIndex[] remainingIndices = PortableArrayUtils.removeAtIndexInto(indices, 0, new Select.SelectIndex[indices.length - 1]);

    if (isSpecialProp) {
      return doSelect_fromSpecialProperties(value, index, remainingIndices, defaultValue, session, isInsideSysRule);
    }

    try {
      Value selected = recordRelationshipReference.getProperty(index);
      return selected.select(remainingIndices, defaultValue, session, isInsideSysRule);
    } catch (IllegalArgumentException e) {
      // Storage.FallbackToDefault is signalled with the default first, and the original
      // IllegalArgumentException is rethrown if that call returns normally.
      Storage.FallbackToDefault.signalIfNotNull(defaultValue);
      throw e;
    }
  }

  @Override
  public RecordRelationshipReference deepCopyOf(RecordRelationshipReference object) {
    // The reference is shared rather than copied, so the "copy" is the same instance.
    return object;
  }

  @Override
  public void writeBytesOfValue(ByteProcessingOutputStream outputStream, Type<RecordRelationshipReference> type, RecordRelationshipReference value) {
    // Only the hash code is written, as a single int, so any two values with equal hash codes
    // produce identical bytes.
    outputStream.writeInt(value.hashCode());
  }

  @Override
  public void toJson(JsonContext jsonContext, Writer writer, RecordRelationshipReference value, Type type) throws IOException {
    if (value == null) {
      writer.write("null");
      return;
    }

    // A non-null value is written as a JSON string built from its asParameter() form, which
    // fromJson reads back with nextString.
    StorageString.toJsonWriter(writer, value.asParameter());
  }

  @Override
  public RecordRelationshipReference fromJson(Type type, JsonReader reader) throws IOException {
    // When nextString returns null the result is null; otherwise the string is decoded directly,
    // with no prefix stripping.
    String recordRelationshipUuid = reader.nextString();
    if (recordRelationshipUuid == null) {
      return null;
    }

    LiteralObjectReferencePropertyEncoder.DecodedObjectProperty decodedObjectProperty =
        LiteralObjectReferencePropertyEncoder.decodeUuid(recordRelationshipUuid);

    return EvaluationEnvironment.getLiteralStorageTypeFactory().createRecordRelationship(
        decodedObjectProperty.getObjectPropertyUuid(),
        decodedObjectProperty.getObjectUuid(),
        decodedObjectProperty.getRelationshipPath()
    );
  }
}
