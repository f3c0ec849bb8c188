/*
 * Converts portal references between the storage object, the plain UUID string used as typed value
 * storage, JSON and a byte form, and resolves property selection on them. Strings arriving through
 * storageValueOf, fromTypedValueStorage or fromJson go whole to the literal storage type factory's
 * createPortalReference, with no decoding step. One shared instance is reached through
 * getInstance, and StoragePortalReferenceArray supplies the matching array storage.
 */
package com.torneno.core.expr.portable.storage;

import com.torneno.core.data.PortalReference;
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

/**
 * Implements the core storage framework and logic for handling portal references and the associated array type
 *
 */
public class StoragePortalReference extends
    StorageLiteralObjectReference<PortalReference> {
  private static final long serialVersionUID = 1L;
  private static final StoragePortalReference INSTANCE = new StoragePortalReference();
  private static final PortalReference[] EMPTY_ARRAY = new PortalReference[0];
  /**
   * Shared zero-length String array for newArrayTypedValueStorage, since typed value storage here
   * is the UUID string.
   */
  private static final String[] EMPTY_TV_ARRAY = new String[0];
  private static final String UUID_PROPERTY = "uuid";

  public static StoragePortalReference getInstance() {
    return INSTANCE;
  }

  @Override
  public long getMemoryWeight(PortalReference storageValue) {
    // Null counts as weight 1; otherwise the weight is the UUID length, e.g. 36 for a 36-character
    // UUID.
    return storageValue == null  ? 1 : storageValue.getUuid().length();
  }

  @Override
  public StorageArray getArrayStorage() {
    return StoragePortalReferenceArray.getInstance();
  }

  @Override
  public Class<PortalReference> getStorageClass() {

    return PortalReference.class;
  }

  @Override
  public boolean isInstance(Object o) {
    return o instanceof PortalReference;
  }

  @Override
  public PortalReference[] newArray(int size) {
    // Zero or negative sizes return the shared empty array instead of allocating.
    return size > 0 ? new PortalReference[size] : EMPTY_ARRAY;
  }

  @Override
  public String toTypedValueStorage(Type<PortalReference> expectedType, Object storageValue) {
    if (storageValue == null) {
      return null;
    }
    // A reference becomes its UUID string and a string passes through unchanged; any other class
    // fails with StorageConversionException.
    if (storageValue instanceof PortalReference) {
      return ((PortalReference) storageValue).getUuid();
    }
    if (storageValue instanceof String) {
      return (String) storageValue;
    }
    throw new StorageConversionException("Unhandled storage type: " + storageValue.getClass());
  }

  @Override
  public PortalReference fromTypedValueStorage(Type<PortalReference> expectedType, Object typedValueStorage) {
    // With true, an empty string turns into null on the typed-value path.
    return getPortalReferenceFromJavaObject(expectedType, typedValueStorage, FROM_TYPED_VALUE_EXCEPTION_PROVIDER, true);
  }

  @Override
  public PortalReference storageValueOf(Type expectedType, Object value) {
    // With false, an empty string is handed to createPortalReference like any other string.
    return getPortalReferenceFromJavaObject(expectedType, value, STORAGE_VALUE_OF_EXCEPTION_PROVIDER, false);
  }

  private PortalReference getPortalReferenceFromJavaObject(Type expectedType, Object typedValueStorage,
      BiFunction<Type, Object, RuntimeException> exceptionProvider, boolean shouldEmptyStringsReturnNull) {
    if (typedValueStorage == null) {
      return null;
    }
    if (typedValueStorage instanceof PortalReference) {
      return (PortalReference) typedValueStorage;
    }
    if (typedValueStorage instanceof String) {
      // The whole string is taken as the UUID, unlike the page-reference storage, which decodes
      // its strings first.
      return "".equals(typedValueStorage) && shouldEmptyStringsReturnNull ? null :
          EvaluationEnvironment.getLiteralStorageTypeFactory()
              .createPortalReference((String) typedValueStorage);
    }
    throw exceptionProvider.apply(expectedType, typedValueStorage);
  }

  @Override
  public String[] newArrayTypedValueStorage(Type expectedType, int size) {
    // Typed value storage arrays are String arrays to match toTypedValueStorage; sizes of zero or
    // below get the shared empty array.
    return size > 0 ? new String[size] : EMPTY_TV_ARRAY;
  }

  @Override
  public Object asParameter(Type expectedType, Object storageValue) {
    if (storageValue == null) {
      return null;
    }
    // The parameter form is the bare UUID, the same string used for typed value storage and JSON
    // output.
    return ((PortalReference)storageValue).getUuid();
  }

  @Override
  protected Value doSelect(Value<PortalReference> value, Select.SelectIndex[] indices, Value defaultValue, Session session, boolean isInsideSysRule) {
    // When not inside a system rule, the parent's doSelect is invoked first and its result
    // ignored; only its side effects or exceptions count.
    if(!isInsideSysRule)
      super.doSelect(value, indices, defaultValue, session, isInsideSysRule);

    if (value.isNull()) {
      // A null reference yields the caller's default, or a NULL-typed value when none was given.
      return defaultValue == null ? Type.NULL.valueOf(null) : defaultValue;
    }
    PortalReference portalReference = value.getValue();

    // Assumes at least one index; an empty array fails with ArrayIndexOutOfBoundsException.
    String index = indices[0].getIndexValue().toString();
    boolean isSpecialProp = index.startsWith("_");
    // Non-dot indexing is rejected unless the name starts with an underscore, which routes to
    // special-property handling.
    if (indices[0].getIndexType() != Select.SelectIndex.IndexType.DOT && !isSpecialProp) {
      throw new UnsupportedOperationException("Portals can only be indexed into using dot indexing");
    }

    // strip off the property
    indices = PortableArrayUtils.removeAtIndexInto(indices, 0, new Select.SelectIndex[indices.length - 1]);

    // The consumed first index is no longer in indices, so special-property handling sees only the
    // trailing indices.
    if (isSpecialProp) {
     return doSelect_fromSpecialProperties(value, index, indices, defaultValue, session, isInsideSysRule);
    }

    try{
      // "uuid" is the only ordinary property; e.g. portal.uuid alone selects an empty index array
      // on the STRING value built from the UUID.
      if (UUID_PROPERTY.equals(index)) {
        Value selected = Type.STRING.valueOf(portalReference.getUuid());
        return selected.select(indices, defaultValue, session, isInsideSysRule);
      }
      throw new IllegalArgumentException("Invalid index " + index);
    } catch(IllegalArgumentException e){
      // Covers invalid names and failures in the nested select alike; a non-null default triggers
      // FallbackToDefault before rethrowing.
      Storage.FallbackToDefault.signalIfNotNull(defaultValue);
      throw e;
    }
  }

  @Override
  public void writeBytesOfValue(ByteProcessingOutputStream outputStream, Type<PortalReference> type, PortalReference value) {
    // Writes the reference's toString form; value must be non-null.
    outputStream.writeString(value.toString());
  }

  @Override
  public void toJson(JsonContext jsonContext, Writer writer, PortalReference value, Type type) throws IOException {
    // A null reference is passed through to StorageString.toJsonWriter rather than written here.
    StorageString.toJsonWriter(writer, value != null ? value.getUuid() : null);
  }

  @Override
  public PortalReference fromJson(Type type, JsonReader reader)
      throws IOException {
    // A JSON null reads as a null string and yields a null reference; otherwise the string is used
    // as the UUID.
    String portalReferenceUuid = reader.nextString();
    if (portalReferenceUuid == null) {
      return null;
    } else{
      return EvaluationEnvironment.getLiteralStorageTypeFactory()
          .createPortalReference(portalReferenceUuid);
    }
  }
}
