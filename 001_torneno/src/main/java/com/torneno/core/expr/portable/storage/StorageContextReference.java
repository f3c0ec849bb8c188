/*
 * Singleton storage for context references held as Referable values. Copies share the same
 * instance. Selection composes the first path index into a new reference and continues down the
 * rest of the path. Byte hashing, JSON output and piecemeal writes work on the dereferenced value
 * rather than the reference itself. JSON input cannot rebuild a reference, so only a null literal
 * is read back.
 */
package com.torneno.core.expr.portable.storage;

import com.torneno.core.data.ContextReference;
import com.torneno.core.data.Referable;
import com.torneno.core.expr.AnnotationList;
import com.torneno.core.expr.Lex;
import com.torneno.core.expr.portable.JsonContext;
import com.torneno.core.expr.portable.JsonReader;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.portable.dataprotocol.DataProtocolKey;
import com.torneno.core.expr.portable.dataprotocol.KeyPrefs;
import com.torneno.core.expr.portable.dataprotocol.WriteDataProtocol;
import com.torneno.core.expr.tree.Select;
import com.torneno.core.util.ByteProcessingOutputStream;
import com.torneno.core.util.PortableArrayUtils;

import java.io.IOException;
import java.io.Writer;
import java.util.Optional;

public final class StorageContextReference extends StorageAtom<Referable> {

  private static final long serialVersionUID = 1L;

  private static final StorageContextReference INSTANCE = new StorageContextReference();

  /**
   * A shared zero-length array, package-visible so the array storage can return it as its default;
   * newArray returns it for size 0 instead of allocating a new one.
   */
  static final ContextReference[] EMPTY_ARRAY = new ContextReference[0];

  private StorageContextReference() {
  }

  public static StorageContextReference getInstance() {
    return INSTANCE;
  }

  @Override
  public StorageContextReferenceArray getArrayStorage() {
    return StorageContextReferenceArray.getInstance();
  }

  @Override
  public Class getStorageClass() {
    return ContextReference.class;
  }

  @Override
  public boolean isInstance(final Object obj) {
    return obj instanceof ContextReference;
  }

  @Override
  public Referable[] newArray(final int size) {
    return size != 0 ? new ContextReference[size] : EMPTY_ARRAY;
  }

  private static final int MEMORY_WEIGHT = 1;

  @Override
  public long getMemoryWeight(final Referable storageValue) {
    // Each non-null reference counts as a flat weight of one, whatever it points to; null weighs
    // nothing.
    return storageValue == null ? 0 : MEMORY_WEIGHT;
  }

  @Override
  public boolean isLValueContextReferenceType() {
    return true;
  }

  @Override
  public Referable fromTypedValueStorage(final Type<Referable> expectedType, final Object typedValueStorage) {
    // Anything that is not a Referable, including null, converts to null rather than failing.
    return typedValueStorage instanceof Referable ? (Referable) typedValueStorage : null;
  }

  @Override
  public Referable toTypedValueStorage(final Type<Referable> expectedType, final Object storageValue) {
    return storageValue instanceof Referable ? (Referable) storageValue : null;
  }

  @Override
  public Referable deepCopyOf(final Referable referable) {
    // The deep copy returns the same instance, so copies share one reference object.
    return referable;
  }

  @Override
  protected Value doSelect(final Value<Referable> parentValue, final Select.SelectIndex[] path, final Value defaultValue, final Session session, final boolean isInsideSysRule) {
    Referable value = parentValue.getValue();
    final Value currentIndex = path[0].getIndexValue();
    // The path must hold at least one index, because path[0] is read first; this builds the
    // remaining path without that index.
    final Select.SelectIndex[] nextPath = PortableArrayUtils.removeAtIndexInto(path, 0, new Select.SelectIndex[path.length - 1]);
    // Only the first index is folded into the referable here; the resulting ContextReference pairs
    // it with its own context and is then selected with the remaining path.
    value = Select.SelectReferable.composeReferable(value, isInsideSysRule, new Value[] {currentIndex});
    return Type.CONTEXT_REFERENCE.valueOf(new ContextReference(value,
        value.getContext())).select(nextPath, defaultValue, session, isInsideSysRule);
  }

  @Override
  public Optional<Type> getNonSerializableType(final Referable value, final Type<Referable> type) {
    // Reports the context reference type for every value, regardless of the arguments.
    return Optional.of(Type.CONTEXT_REFERENCE);
  }

  @Override
  public void writeBytesOfValue(final ByteProcessingOutputStream bpos, final Type<Referable> type, final Referable value) {
    // The bytes come from the value the reference points to, not from the reference object.
    final Value<?> dereferenced = value.dereference();
    Value.writeBytes(bpos, dereferenced);
  }

  @Override
  public void toJson(final JsonContext jsonContext, final Writer writer, final Referable value, final Type type) throws IOException {
    if (value == null) {
      writer.write("null");
    } else {
      value.dereference().toJson(jsonContext, writer);
    }
  }

  @Override
  public final Referable fromJson(final Type type, final JsonReader reader) throws IOException {
    // The reader is expected to hold the null keyword, and null is always returned.
    reader.expectKeyword(JsonReader.NULL);
    return null;
  }

  @Override
  public <PT> void insertPiecemeal(
      final WriteDataProtocol dp,
      final KeyPrefs keyPrefs,
      final DataProtocolKey key,
      final Type<PT> type,
      final Type castTo,
      final PT value,
      final AnnotationList annotationList) {
    // Save the dereferenced value for non-null input. Save the literal NULL value for a null input
    // or a reference that dereferences to null.
    if (value == null) {
      // Null input is stored through the base atom insert as the NULL type with a null value.
      super.insertPiecemeal(dp, keyPrefs, key, Type.NULL, Type.NULL, null, annotationList);
    } else {
      final Value dereferenced = ((Referable) value).dereference();
      if (dereferenced == null) {
        super.insertPiecemeal(dp, keyPrefs, key, Type.NULL, Type.NULL, null, annotationList);
      } else { // insert the dereferenced value piecemeal
        // Value takes the key before keyPrefs, unlike this method, and it receives castTo but not
        // type.
        dereferenced.insertPiecemeal(dp, key, keyPrefs, castTo, annotationList);
      }
    }
  }

  @Override
  public <PT> void updatePiecemeal(
      final WriteDataProtocol dp,
      final KeyPrefs keyPrefs,
      final DataProtocolKey key,
      final Type<PT> type,
      final Type castTo,
      final PT writeValue,
      final AnnotationList annotationList,
      final Lex.Token operation,
      final Session session) {

    // See #insertPiecemeal for details on the nulls
    if (writeValue == null) {
      super.updatePiecemeal(dp, keyPrefs, key, Type.NULL, castTo, null, annotationList, operation, session);
    } else {
      final Value dereferenced = ((Referable) writeValue).dereference();
      if (dereferenced == null) {
        // Unlike insert, this forwards castTo as the cast target instead of Type.NULL.
        super.updatePiecemeal(dp, keyPrefs, key, Type.NULL, castTo, null, annotationList, operation, session);
      } else {
        dereferenced.updatePiecemeal(dp, key, keyPrefs, castTo, annotationList, operation, session);
      }
    }
  }

}
