/*
 * Holds the storage handler for TranslationVariableReference literals, backed by one shared
 * instance. It builds references from UUID strings through
 * TranslationVariableReference.Encoder.decodeUuid and hashes values by their UUID string. In JSON
 * it writes and reads values as strings. Memory weight grows with the length of the UUID string.
 */
package com.torneno.core.expr.portable.storage;

import com.torneno.core.data.TranslationVariableReference;
import com.torneno.core.expr.portable.JsonContext;
import com.torneno.core.expr.portable.JsonReader;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.tree.LiteralObjectReference;
import com.torneno.core.util.ByteProcessingOutputStream;

import java.io.IOException;
import java.io.Writer;

public class StorageTranslationVariableReference extends StorageLiteralObjectReference<TranslationVariableReference> {

  private static final StorageTranslationVariableReference INSTANCE = new StorageTranslationVariableReference();
  /**
   * Shared zero-length result returned by newArray for sizes of zero or less.
   */
  private static final TranslationVariableReference[] EMPTY_ARRAY = new TranslationVariableReference[0];

  public static StorageTranslationVariableReference getInstance() {
    return INSTANCE;
  }

  @Override
  public StorageArray getArrayStorage() {
    return StorageTranslationVariableReferenceArray.getInstance();
  }

  @Override
  public Class<TranslationVariableReference> getStorageClass() {
    return TranslationVariableReference.class;
  }

  @Override
  public boolean isInstance(Object o) {
    return o instanceof TranslationVariableReference;
  }

  @Override
  public TranslationVariableReference[] newArray(int size) {
    // Because the test is size > 0, a negative size also returns the empty array instead of
    // throwing NegativeArraySizeException.
    return size > 0 ? new TranslationVariableReference[size] : EMPTY_ARRAY;
  }

  @Override
  public long getMemoryWeight(TranslationVariableReference storageValue) {
    // Null weighs 1, not 0 as in the sibling handlers. Otherwise the weight is the UUID string's
    // character count, so a 36-character UUID weighs 36.
    return storageValue == null ? 1L : storageValue.getTranslationVariableUuid().length();
  }

  @Override
  public Object toTypedValueStorage(Type<TranslationVariableReference> expectedType, Object storageValue) {
    if (storageValue == null) {
      return null;
    } else if (storageValue instanceof TranslationVariableReference) {
      return (TranslationVariableReference) storageValue;
    }
    throw new StorageConversionException("Unhandled storage type: " + storageValue.getClass());
  }

  @Override
  public Object fromTypedValueStorage(Type<TranslationVariableReference> expectedType, Object typedValueStorage) {
    if (typedValueStorage == null) {
      return null;
    } else if (typedValueStorage instanceof String) {
      // Removes every occurrence of TRANSLATION_VARIABLE_PREFIX. An input that is only the prefix
      // leaves an empty string and gives null.
      String translationVariableUuid = ((String) typedValueStorage).replace(LiteralObjectReference.TRANSLATION_VARIABLE_PREFIX, "");
      if (translationVariableUuid.isEmpty()) {
        return null;
      }
      return TranslationVariableReference.Encoder.decodeUuid(translationVariableUuid);
    } else if (typedValueStorage instanceof TranslationVariableReference) {
      return (TranslationVariableReference) typedValueStorage;
    }
    throw new StorageConversionException("Unhandled storage type: " + typedValueStorage);
  }

  @Override
  public void writeBytesOfValue(ByteProcessingOutputStream outputStream, Type<TranslationVariableReference> type, TranslationVariableReference value) {
    // The UUID string itself is written, so references with the same UUID contribute the same
    // bytes.
    outputStream.writeString(value.getTranslationVariableUuid());
  }

  @Override
  public Object asParameter(Type expectedType, Object storageValue) {
    if (storageValue == null) {
      return null;
    }
    return ((TranslationVariableReference) storageValue).asParameter();
  }

  @Override
  public void toJson(JsonContext jsonContext, Writer writer, TranslationVariableReference value, Type type)
      throws IOException {
    if (value == null) {
      writer.write("null");
    } else {
      // The asParameter form is written as a JSON string through StorageString's writer.
      StorageString.toJsonWriter(writer, value.asParameter());
    }
  }

  @Override
  public TranslationVariableReference fromJson(Type type, JsonReader reader) throws IOException {
    // No prefix is removed here; the string read is passed straight to decodeUuid.
    String translationVariableUuid = reader.nextString();
    if (translationVariableUuid == null) {
      return null;
    }
    return TranslationVariableReference.Encoder.decodeUuid(translationVariableUuid);
  }

  @Override
  public TranslationVariableReference storageValueOf(Type expectedType, Object value) {
    if (value == null) {
      return null;
    }
    if (value instanceof TranslationVariableReference) {
      return (TranslationVariableReference) value;
    }
    if (value instanceof String) {
      // Decoded without removing the prefix, unlike fromTypedValueStorage.
      return TranslationVariableReference.Encoder.decodeUuid((String)value);
    }
    throw storageValueOfError(expectedType, value);
  }

}
