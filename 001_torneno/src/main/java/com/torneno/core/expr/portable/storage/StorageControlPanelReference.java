/*
 * Singleton literal-object storage for control panel references. A reference is carried as its
 * uuid string in typed-value storage, parameters and JSON. It is rebuilt from a string through the
 * environment's literal storage type factory. Selection allows only dot access to the uuid
 * property, or access to underscore-prefixed special properties. Any other index fails, first
 * signalling a fallback when a default is given.
 */
package com.torneno.core.expr.portable.storage;

import com.torneno.core.data.ControlPanelReference;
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

public class StorageControlPanelReference extends StorageLiteralObjectReference<ControlPanelReference> {

  private static final StorageControlPanelReference INSTANCE = new StorageControlPanelReference();
  /**
   * The only plain property name that selection resolves; its value is the reference's uuid as a
   * string.
   */
  private static final String UUID_PROPERTY = "uuid";

  /**
   * @return The singleton {@link StorageControlPanelReference} instance.
   */
  public static StorageControlPanelReference getInstance() {
    return INSTANCE;
  }

  @Override
  public StorageArray getArrayStorage() {
    return StorageControlPanelReferenceArray.getInstance();
  }

  @Override
  public Class<ControlPanelReference> getStorageClass() {
    return ControlPanelReference.class;
  }

  @Override
  public boolean isInstance(Object obj) {
    return obj instanceof ControlPanelReference;
  }

  @Override
  public ControlPanelReference[] newArray(int size) {
    return new ControlPanelReference[size];
  }

  @Override
  public String[] newArrayTypedValueStorage(final Type expectedType, final int size) {
    // Any size below one, including a negative size, yields an empty array rather than an
    // exception.
    return size > 0 ? new String[size] : new String[0];
  }

  @Override
  public long getMemoryWeight(ControlPanelReference storageValue) {
    // The weight is the uuid's length in chars; for example, a 36-character uuid weighs 36.
    return storageValue == null ? 0 : storageValue.getUuid().length();
  }

  @Override
  public Object toTypedValueStorage(Type<ControlPanelReference> expectedType, Object storageValue) {
    if (storageValue == null) {
      return null;
    }
    if (storageValue instanceof ControlPanelReference) {
      return ((ControlPanelReference)storageValue).getUuid();
    }
    if (storageValue instanceof String) {
      return storageValue;
    }
    // Only null, a reference or its uuid String are accepted.
    throw new StorageConversionException("Unhandled storage type: " + storageValue.getClass());
  }

  @Override
  public Object fromTypedValueStorage(Type<ControlPanelReference> expectedType, Object typedValueStorage) {
    // Typed-value storage treats an empty string as null, whereas storageValueOf builds a
    // reference from it.
    return getControlPanelReferenceFromJavaObject(expectedType, typedValueStorage, FROM_TYPED_VALUE_EXCEPTION_PROVIDER, true);
  }

  @Override
  public void writeBytesOfValue(ByteProcessingOutputStream bpos, Type<ControlPanelReference> type, ControlPanelReference object) {
    // Only the reference's hash code is written, not the uuid.
    bpos.writeInt(object.hashCode());
  }

  @Override
  public Object asParameter(Type expectedType, Object storageValue) {
    if (storageValue == null) return null;
    return ((ControlPanelReference)storageValue).getUuid();
  }

  @Override
  public void toJson(JsonContext jsonContext, Writer writer, ControlPanelReference value, Type type) throws IOException {
    StorageString.toJsonWriter(writer, value != null ? value.getUuid() : null);
  }

  @Override
  public ControlPanelReference fromJson(Type type, JsonReader reader) throws IOException {
    // A null from the reader yields null; any other string, even an empty one, goes to the
    // factory.
    String controlPanelUuid = reader.nextString();
    if (controlPanelUuid == null) return null;
    return EvaluationEnvironment.getLiteralStorageTypeFactory().createControlPanelReference(controlPanelUuid);
  }

  @Override
  public ControlPanelReference storageValueOf(Type expectedType, Object value) {
    return getControlPanelReferenceFromJavaObject(expectedType, value, STORAGE_VALUE_OF_EXCEPTION_PROVIDER, false);
  }

  private ControlPanelReference getControlPanelReferenceFromJavaObject(Type expectedType, Object typedValueStorage, BiFunction<Type, Object, RuntimeException> exceptionProvider,
      boolean shouldEmptyStringsReturnNull) {
    // Conversion order is null, then an existing reference returned unchanged, then a String; any
    // other type throws the caller's exception.
    if (typedValueStorage == null) return null;
    if (typedValueStorage instanceof ControlPanelReference) return (ControlPanelReference)typedValueStorage;
    // For example, "" gives null when shouldEmptyStringsReturnNull is true, and is passed to the
    // factory when it is false.
    if (typedValueStorage instanceof String) return "".equals(typedValueStorage) && shouldEmptyStringsReturnNull ? null :
      EvaluationEnvironment.getLiteralStorageTypeFactory().createControlPanelReference((String)typedValueStorage);
    throw exceptionProvider.apply(expectedType, typedValueStorage);
  }

  @Override
  protected Value doSelect(Value<ControlPanelReference> parentValue, Select.SelectIndex[] path, Value defaultValue, Session session,
      boolean isInsideSysRule) {
    // only special properties (prefixed with "_") and uuid can be indexed into
    if (!isInsideSysRule) {
      // Outside system rules, the base class selection runs first; its returned value is not used.
      super.doSelect(parentValue, path, defaultValue, session, isInsideSysRule);
    }
    if (parentValue.isNull()) {
      // A null reference selects to the given default, or to a NULL-typed value when none is
      // given, before the index is inspected.
      return defaultValue == null ? Type.NULL.valueOf(null) : defaultValue;
    }
    ControlPanelReference value = parentValue.getValue();
    String index = path[0].getIndexValue().toString();
    boolean isSpecialProp = index.startsWith("_");
    // Special properties pass with any index type, but a non-dot index to a plain name such as
    // uuid throws here.
    if (path[0].getIndexType() != Select.SelectIndex.IndexType.DOT && !isSpecialProp) {
      throw new UnsupportedOperationException("Control Panels can only be indexed into using dot indexing");
    }
    final Select.SelectIndex[] nextPath = PortableArrayUtils.removeAtIndexInto(path, 0, new Select.SelectIndex[path.length - 1]);
    if (isSpecialProp) {
      return doSelect_fromSpecialProperties(parentValue, index, nextPath, defaultValue, session, isInsideSysRule);
    }
    try {
      final Value selectedValue;
      // The uuid string value then continues selection along the rest of the path.
      if (UUID_PROPERTY.equals(index)) {
        selectedValue = Type.STRING.valueOf(value.getUuid());
      } else {
        throw new IllegalArgumentException("Invalid index " + index);
      }
      return selectedValue.select(nextPath, defaultValue, session, isInsideSysRule);
    } catch (IllegalArgumentException ex) {
      // A non-null default is signalled before the invalid-index exception is rethrown.
      FallbackToDefault.signalIfNotNull(defaultValue);
      throw ex;
    }
  }
}
