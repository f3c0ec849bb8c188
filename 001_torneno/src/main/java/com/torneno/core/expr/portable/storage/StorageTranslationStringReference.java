/*
 * Holds the storage handler for TranslationStringReference literals, backed by one shared
 * instance. It accepts a reference object as is or builds one from a UUID string through
 * TranslationStringReference.Encoder.decodeUuid. In JSON it writes the reference's asParameter
 * form as a string and reads a string back the same way. Only the hash code of a value goes into
 * the byte stream.
 */
package com.torneno.core.expr.portable.storage;

import com.torneno.core.data.TranslationStringReference;
import com.torneno.core.expr.portable.JsonContext;
import com.torneno.core.expr.portable.JsonReader;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.tree.LiteralObjectReference;
import com.torneno.core.util.ByteProcessingOutputStream;

import java.io.IOException;
import java.io.Writer;

public class StorageTranslationStringReference extends StorageLiteralObjectReference<TranslationStringReference> {

  private static final StorageTranslationStringReference INSTANCE = new StorageTranslationStringReference();
  private static final int MEMORY_WEIGHT = 1;

  public static StorageTranslationStringReference getInstance() {
    return INSTANCE;
  }

  @Override
  public StorageArray getArrayStorage() {
    return StorageTranslationStringReferenceArray.getInstance();
  }

  @Override
  public Class<TranslationStringReference> getStorageClass() {
    return TranslationStringReference.class;
  }

  @Override
  public boolean isInstance(Object o) {
    return o instanceof TranslationStringReference;
  }

  @Override
  public TranslationStringReference[] newArray(int size) {
    return new TranslationStringReference[size];
  }

  @Override
  public long getMemoryWeight(TranslationStringReference storageValue) {
    // Null weighs 0 and any reference weighs MEMORY_WEIGHT, which is 1.
    return storageValue == null ? 0L : MEMORY_WEIGHT;
  }

  @Override
  public Object toTypedValueStorage(Type<TranslationStringReference> expectedType, Object storageValue) {
    if (storageValue == null) {
      return null;
    } else if (storageValue instanceof TranslationStringReference) {
      return (TranslationStringReference) storageValue;
    }
    throw new StorageConversionException("Unhandled storage type: " + storageValue.getClass());
  }

  @Override
  public Object fromTypedValueStorage(Type<TranslationStringReference> expectedType, Object typedValueStorage) {
    if (typedValueStorage == null) {
      return null;
    } else if (typedValueStorage instanceof String) {

      String translationStringUuid = ((String) typedValueStorage).replace(LiteralObjectReference.TRANSLATION_STRING_PREFIX, "");
      if (translationStringUuid.isEmpty()) {
        return null;
      }
      return TranslationStringReference.Encoder.decodeUuid(translationStringUuid);
    } else if (typedValueStorage instanceof TranslationStringReference) {
      return (TranslationStringReference) typedValueStorage;
    }
    // The message includes the value itself, whereas toTypedValueStorage reports only its class.
    throw new StorageConversionException("Unhandled storage type: " + typedValueStorage);
  }

  @Override
  public void writeBytesOfValue(ByteProcessingOutputStream outputStream, Type<TranslationStringReference> type, TranslationStringReference value) {
    // Only the int hash code of the reference enters the stream, so two references with equal hash
    // codes write the same bytes.
    outputStream.writeInt(value.hashCode());
  }

  @Override
  public Object asParameter(Type expectedType, Object storageValue) {
    if (storageValue == null) {
      return null;
    }
    return ((TranslationStringReference) storageValue).asParameter();
  }

  @Override
  public void toJson(JsonContext jsonContext, Writer writer, TranslationStringReference value, Type type)
          throws IOException {
    if (value == null) {
      writer.write("null");
    } else {
      // Writes the asParameter form through StorageString's JSON string writer, so the output is a
      // quoted, escaped string.
      StorageString.toJsonWriter(writer, value.asParameter());
    }
  }

  @Override
  public TranslationStringReference fromJson(Type type, JsonReader reader) throws IOException {
    // A null from nextString gives a null reference. Any other string goes straight to decodeUuid
    // with no prefix removal.
    String translationStringUuid = reader.nextString();
    if (translationStringUuid == null) {
      return null;
    }
    return TranslationStringReference.Encoder.decodeUuid(translationStringUuid);
  }

  @Override
  public TranslationStringReference storageValueOf(Type expectedType, Object value) {
    if (value == null) {
      return null;
    }
    if (value instanceof TranslationStringReference) {
      return (TranslationStringReference) value;
    }
    if (value instanceof String) {
      // Strings here are decoded as given; the prefix removal and empty-string check happen only
      // in fromTypedValueStorage.
      return TranslationStringReference.Encoder.decodeUuid((String)value);
    }
    throw storageValueOfError(expectedType, value);
  }

}
