/*
 * Converts portal page references between the storage object, string encodings, JSON and a hashed
 * byte form, and resolves property selection on them. One shared instance is reached through
 * getInstance, and StoragePortalPageReferenceArray supplies the matching array storage. Strings
 * coming in through storageValueOf, fromTypedValueStorage or fromJson are split by
 * LiteralObjectReferencePropertyEncoder.decodeUuid into an object UUID and an object property
 * UUID. The reference is then rebuilt through the evaluation environment's literal storage type
 * factory. Typed value storage keeps the reference object itself, not a string.
 */
package com.torneno.core.expr.portable.storage;

import com.torneno.core.data.LiteralObjectReferencePropertyEncoder;
import com.torneno.core.data.PortalPageReference;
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
import java.util.function.BiFunction;

public class StoragePortalPageReference extends StorageLiteralObjectReference<PortalPageReference> {
  private static final long serialVersionUID = 1L;
  /**
   * Shared singleton returned by getInstance and by
   * StoragePortalPageReferenceArray.getComponentStorage.
   */
  private static final StoragePortalPageReference INSTANCE = new StoragePortalPageReference();
  /**
   * Shared zero-length result for newArray, so empty requests allocate nothing.
   */
  private static final PortalPageReference[] EMPTY_ARRAY = new PortalPageReference[0];
  private static final String UUID_PROPERTY = "uuid";

  public static StoragePortalPageReference getInstance() {
    return INSTANCE;
  }

  @Override
  public long getMemoryWeight(PortalPageReference storageValue) {
    // Null counts as weight 1; otherwise the weight is the combined length of the portal UUID and
    // the page UUID, e.g. two 36-character UUIDs give 72.
    return storageValue == null ? 1 : storageValue.getPortalUuid().length() + storageValue.getUuid().length();
  }

  @Override
  public StorageArray getArrayStorage() {
    return StoragePortalPageReferenceArray.getInstance();
  }

  @Override
  public Class<PortalPageReference> getStorageClass() {
    return PortalPageReference.class;
  }

  @Override
  public boolean isInstance(Object o) {
    return o instanceof PortalPageReference;
  }

  @Override
  public PortalPageReference[] newArray(int size) {
    // Sizes of zero or below return the shared empty array instead of allocating, so a negative
    // size does not throw here.
    return size > 0 ? new PortalPageReference[size] : EMPTY_ARRAY;
  }

  @Override
  public Object toTypedValueStorage(Type<PortalPageReference> expectedType, Object storageValue) {
    if (storageValue == null) {
      return null;
    }
    // Typed value storage is the reference object itself, unlike StoragePortalReference, which
    // stores the UUID string; any other class fails with StorageConversionException.
    if (storageValue instanceof PortalPageReference) {
      return (PortalPageReference) storageValue;
    }
    throw new StorageConversionException("Unhandled storage type: " + storageValue.getClass());
  }

  @Override
  public Object fromTypedValueStorage(Type<PortalPageReference> expectedType, Object typedValueStorage) {
    // Passing true makes an empty string come back as null on the typed-value path.
    return getPortalPageReferenceFromJavaObject(expectedType, typedValueStorage, FROM_TYPED_VALUE_EXCEPTION_PROVIDER, true);
  }

  @Override
  public PortalPageReference storageValueOf(Type expectedType, Object value) {
    // Passing false means an empty string is not mapped to null here but goes on to decodeUuid
    // like any other string.
    return getPortalPageReferenceFromJavaObject(expectedType, value, STORAGE_VALUE_OF_EXCEPTION_PROVIDER, false);
  }

  private PortalPageReference getPortalPageReferenceFromJavaObject(Type expectedType, Object value,
      BiFunction<Type, Object, RuntimeException> exceptionProvider, boolean shouldEmptyStringsReturnNull) {
    if (value == null) {
      return null;
    }

    if (value instanceof PortalPageReference) {
      return (PortalPageReference) value;
    }

    if (value instanceof String) {
      // Only the typed-value path asks for this; storageValueOf leaves the empty string to the
      // decoder.
      if ("".equals(value) && shouldEmptyStringsReturnNull) {
        return null;
      }

      // The decoded result carries both the object UUID and the object property UUID that the
      // factory needs to build the reference.
      com.torneno.core.data.LiteralObjectReferencePropertyEncoder.DecodedObjectProperty decodedUuid = com.torneno.core.data.LiteralObjectReferencePropertyEncoder
          .decodeUuid((String) value);
      return EvaluationEnvironment.getLiteralStorageTypeFactory().createPortalPageReference(decodedUuid.getObjectUuid(), decodedUuid.getObjectPropertyUuid());
    }

    // The caller-chosen provider decides which exception and message report an unsupported input
    // class.
    throw exceptionProvider.apply(expectedType, value);
  }

  @Override
  public Object asParameter(Type expectedType, Object storageValue) {
    if (storageValue == null) {
      return null;
    }
    // Delegates to the reference's own parameter form, which is also what toJson writes.
    return ((PortalPageReference) storageValue).asParameter();
  }

  @Override
  public PortalPageReference[] newArrayTypedValueStorage(Type expectedType, int size) {
    return newArray(size);
  }

  @Override
  protected Value doSelect(Value<PortalPageReference> value, Select.SelectIndex[] indices, Value defaultValue, Session session,
       boolean isInsideSysRule) {
    // Outside system rules the inherited selection runs first; its return value is discarded, so
    // it matters only for what it does or throws.
    if(!isInsideSysRule)
      super.doSelect(value, indices, defaultValue, session, isInsideSysRule);

    if (value.isNull()) {
      // A null reference yields the caller's default, or a NULL-typed value when no default was
      // given.
      return defaultValue == null ? Type.NULL.valueOf(null) : defaultValue;
    }
    PortalPageReference portalPageReference = value.getValue();

    // At least one index is required; an empty indices array fails here with
    // ArrayIndexOutOfBoundsException.
    String index = indices[0].getIndexValue().toString();
    // Names starting with an underscore are special properties and are accepted with any index
    // type; all other names must use dot indexing.
    boolean isSpecialProp = index.startsWith("_");
    if (indices[0].getIndexType() != Select.SelectIndex.IndexType.DOT && !isSpecialProp) {
      throw new UnsupportedOperationException("Portal Pages can only be indexed into using dot indexing");
    }

    // strip off the property
    indices = PortableArrayUtils.removeAtIndexInto(indices, 0, new Select.SelectIndex[indices.length - 1]);

    // The first index has now been removed, so indices holds only what follows; e.g. page.uuid.x
    // leaves just x to apply to the selected value.
    if (isSpecialProp) {
      return doSelect_fromSpecialProperties(value, index, indices, defaultValue, session, isInsideSysRule);
    }

    try{
      // "uuid" is the only ordinary property; it yields the page UUID as a STRING value and hands
      // the remaining indices on to it.
      if (UUID_PROPERTY.equals(index)) {
        Value selected = Type.STRING.valueOf(portalPageReference.getUuid());
        return selected.select(indices, defaultValue, session, isInsideSysRule);
      }
      throw new IllegalArgumentException("Invalid index " + index);

    } catch(IllegalArgumentException e){
      // This also catches IllegalArgumentException from the nested select. When a default exists,
      // FallbackToDefault is signalled before the rethrow; with no default the exception simply
      // escapes.
      Storage.FallbackToDefault.signalIfNotNull(defaultValue);
      throw e;
    }
  }

  @Override
  public void writeBytesOfValue(ByteProcessingOutputStream outputStream, Type<PortalPageReference> type, PortalPageReference value) {
    // Only the reference's hashCode is written, as one int; value must be non-null.
    outputStream.writeInt(value.hashCode());
  }

  @Override
  public void toJson(JsonContext jsonContext, Writer writer, PortalPageReference value, Type type) throws IOException {
    if (value == null) {
      writer.write("null");
    } else {
      // Writes the parameter form as a JSON string; a null reference is written as the literal
      // null.
      StorageString.toJsonWriter(writer, value.asParameter());
    }
  }

  @Override
  public PortalPageReference fromJson(Type type, JsonReader reader) throws IOException {
    // A JSON null comes back as a null string and becomes a null reference.
    String portalPageReferenceUuid = reader.nextString();
    if (portalPageReferenceUuid == null) {
      return null;
    }
    // Decoded the same way as string input to storageValueOf, then rebuilt through the factory.
    com.torneno.core.data.LiteralObjectReferencePropertyEncoder.DecodedObjectProperty decodedUuid = com.torneno.core.data.LiteralObjectReferencePropertyEncoder
        .decodeUuid(portalPageReferenceUuid);
    return EvaluationEnvironment.getLiteralStorageTypeFactory().createPortalPageReference(decodedUuid.getObjectUuid(), decodedUuid.getObjectPropertyUuid());
  }
}
