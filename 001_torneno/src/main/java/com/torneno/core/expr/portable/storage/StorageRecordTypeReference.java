/*
 * Adapts RecordTypeReference values to the expression engine's storage contract through a single
 * instance that only this class can construct. Unlike the relationship and search-result storages,
 * its typed-value storage is the record type's uuid String. toTypedValueStorage reduces a
 * reference to getUuid(), while fromTypedValueStorage, storageValueOf and fromJson rebuild
 * references from a uuid through the factory from
 * EvaluationEnvironment.getLiteralStorageTypeFactory(). LiteralObjectReference inputs are accepted
 * only when allowsConstruction() is true. Selection supports dot indexing as well as
 * underscore-prefixed special properties, and arrays are handled by
 * StorageRecordTypeReferenceArray.
 */
package com.torneno.core.expr.portable.storage;

import com.torneno.core.data.RecordTypeReference;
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

public final class StorageRecordTypeReference extends StorageLiteralObjectReference<RecordTypeReference> {

  private static final long serialVersionUID = 1L;

  private static final StorageRecordTypeReference INSTANCE = new StorageRecordTypeReference();
  /**
   * Shared zero-length arrays that newArray and newArrayTypedValueStorage return for sizes that
   * are not positive, so empty requests allocate nothing.
   */
  private static final RecordTypeReference[] EMPTY_ARRAY = new RecordTypeReference[0];
  private static final String[] EMPTY_TV_ARRAY = new String[0];

  private StorageRecordTypeReference() {
  }

  public static StorageRecordTypeReference getInstance() {
    return INSTANCE;
  }

  @Override
  public long getMemoryWeight(RecordTypeReference storageValue) {
    // The weight grows with the uuid's length, so a 36-character uuid weighs 36, while null still
    // counts as 1.
    return storageValue == null ? 1 : storageValue.getUuid().length();
  }

  @Override
  public StorageArray getArrayStorage() {
    return StorageRecordTypeReferenceArray.getInstance();
  }

  @Override
  public Class<RecordTypeReference> getStorageClass() {
    return RecordTypeReference.class;
  }

  @Override
  public boolean isInstance(Object o) {
    return o instanceof RecordTypeReference;
  }

  @Override
  public RecordTypeReference[] newArray(int size) {
    // Any size of zero or less, including a negative one, returns the shared empty array instead
    // of allocating or throwing NegativeArraySizeException.
    return size > 0 ? new RecordTypeReference[size] : EMPTY_ARRAY;
  }

  @Override
  public String toTypedValueStorage(Type<RecordTypeReference> expectedType, Object storageValue) {
    if (storageValue == null) {
      return null;
    } else if (storageValue instanceof RecordTypeReference) {
      return ((RecordTypeReference) storageValue).getUuid();
    } else if (storageValue instanceof String) {
      return (String) storageValue;
    } else {
      throw new StorageConversionException("Unhandled storage type: " + storageValue.getClass());
    }
  }

  @Override
  public RecordTypeReference fromTypedValueStorage(Type<RecordTypeReference> expectedType, Object typedValueStorage) {
    if (typedValueStorage == null) {
      return null;
    } else if (typedValueStorage instanceof RecordTypeReference) {
      return (RecordTypeReference) typedValueStorage;
    } else if (typedValueStorage instanceof String) {
      // An empty string maps to null, and any other string is handed to the factory as a uuid.
      return "".equals(typedValueStorage) ? null
          : EvaluationEnvironment.getLiteralStorageTypeFactory()
              .createRecordTypeReference((String) typedValueStorage);
    } else if ((typedValueStorage instanceof LiteralObjectReference) &&
        ((LiteralObjectReference) typedValueStorage).allowsConstruction()) {
      LiteralObjectReference reference = (LiteralObjectReference) typedValueStorage;
      return EvaluationEnvironment.getLiteralStorageTypeFactory().createRecordTypeReference(reference.getUuid());
    } else {
      throw new StorageConversionException("Unhandled storage type: " + typedValueStorage);
    }
  }

  @Override
  public String[] newArrayTypedValueStorage(Type expectedType, int size) {
    // Typed storage is the uuid, so the elements are Strings; the same rule for non-positive sizes
    // applies as in newArray.
    return size > 0 ? new String[size] : EMPTY_TV_ARRAY;
  }

  @Override
  public Object asParameter(Type expectedType, Object storageValue) {
    if (storageValue == null) {
      return null;
    } else {
      return ((RecordTypeReference) storageValue).asParameter();
    }
  }

  @Override
  public RecordTypeReference storageValueOf(Type expectedType, Object value) {
    if (value == null) {
      return null;
    } else if (value instanceof RecordTypeReference) {
      return (RecordTypeReference) value;
    } else if (value instanceof String) {
      // Here an empty string is not turned into null but is passed straight to the factory.
      return EvaluationEnvironment.getLiteralStorageTypeFactory().createRecordTypeReference((String) value);
    } else if ((value instanceof LiteralObjectReference) && ((LiteralObjectReference) value).allowsConstruction()) {
      LiteralObjectReference reference = (LiteralObjectReference) value;
      return EvaluationEnvironment.getLiteralStorageTypeFactory().createRecordTypeReference(reference.getUuid());
    } else {
      throw storageValueOfError(expectedType, value);
    }
  }

  @Override
  protected Value doSelect(Value<RecordTypeReference> value, Select.SelectIndex[] indices, Value defaultValue,
      Session session, boolean isInsideSysRule) {
    if (!isInsideSysRule) {
      // Run the parent's selection handling; its result is not used here.
      super.doSelect(value, indices, defaultValue, session, isInsideSysRule);
    }

    // A null reference yields the default, or a NULL-typed null when the default is absent.
    if (value.isNull()) {
      return defaultValue == null ? Type.NULL.valueOf(null) : defaultValue;
    }

    RecordTypeReference recordTypeReference = value.getValue();

    final String index = indices[0].getIndexValue().toString();
    final boolean isSpecialProp = index.startsWith("_");
    // Underscore-prefixed names bypass the dot-only rule and are resolved by
    // doSelect_fromSpecialProperties.
    if (indices[0].getIndexType() != Select.SelectIndex.IndexType.DOT && !isSpecialProp) {
      throw new UnsupportedOperationException("Record Types can only be indexed into using dot indexing");
    }

    // Drops the first index: for [.a, .b], the property "a" is looked up and [.b] is applied to
    // its value.
    Select.SelectIndex[] remainingIndices = PortableArrayUtils.removeAtIndexInto(indices, 0, new Select.SelectIndex[indices.length - 1]);

    if (isSpecialProp) {
      return doSelect_fromSpecialProperties(value, index, remainingIndices, defaultValue, session, isInsideSysRule);
    }

    try {
      Value selected = recordTypeReference.getProperty(index);
      return selected.select(remainingIndices, defaultValue, session, isInsideSysRule);
    } catch (IllegalArgumentException e) {
      // The lookup failure goes to Storage.FallbackToDefault with the default before it is
      // rethrown.
      Storage.FallbackToDefault.signalIfNotNull(defaultValue);
      throw e;
    }
  }

  @Override
  public void writeBytesOfValue(ByteProcessingOutputStream outputStream, Type<RecordTypeReference> type, RecordTypeReference value) {
    // Writes the reference's toString() form rather than only its uuid.
    outputStream.writeString(value.toString());
  }

  @Override
  public void toJson(JsonContext jsonContext, Writer writer, RecordTypeReference value, Type type) throws IOException {
    // Only the uuid is written, matching fromJson, which reads a single string; a null value
    // passes null to StorageString.
    StorageString.toJsonWriter(writer, value != null ? value.getUuid() : null);
  }

  @Override
  public RecordTypeReference fromJson(Type type, JsonReader reader) throws IOException {
    String recordTypeReferenceUuid = reader.nextString();
    // When nextString returns null, the result is null instead of a factory call.
    if (recordTypeReferenceUuid == null) {
      return null;
    }
    return EvaluationEnvironment.getLiteralStorageTypeFactory().createRecordTypeReference(recordTypeReferenceUuid);
  }
}
