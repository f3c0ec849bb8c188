/*
 * Stores variant values, each an inner value paired with its runtime type, for the storage
 * framework. It converts raw forms into variants, applies index-based select, insert, update and
 * delete inside them, persists them piecemeal under a data-protocol key, and reads and writes
 * JSON. Piecemeal storage keeps two synthetic keys beside the value key: "n", a boolean null flag,
 * and "t", the variant's type. The inner value is always handed to the storage of its own type, so
 * reads, deletes and lens navigation first look up "t". JSON output either writes common types
 * bare or writes an object holding a type key and a value key, and readTypedValue accepts both
 * forms.
 */
package com.torneno.core.expr.portable.storage;

import com.torneno.core.API;
import com.torneno.core.data.ContextReference;
import com.torneno.core.data.DefaultSession;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AnnotationList;
import com.torneno.core.expr.Lex;
import com.torneno.core.expr.Lex.Token;
import com.torneno.core.expr.UpdateMode;
import com.torneno.core.expr.bind.serialization.ValueDeserializer;
import com.torneno.core.expr.bind.serialization.ValueSerializer;
import com.torneno.core.expr.fn.ref.Devariant;
import com.torneno.core.expr.portable.JsonConstants;
import com.torneno.core.expr.portable.JsonContext;
import com.torneno.core.expr.portable.JsonReader;
import com.torneno.core.expr.portable.JsonRuntimeException;
import com.torneno.core.expr.portable.NullExpansion;
import com.torneno.core.expr.portable.PortableTypedValue;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.box.Box;
import com.torneno.core.expr.portable.collections.ImmutableSet;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.portable.dataprotocol.DataProtocolKey;
import com.torneno.core.expr.portable.dataprotocol.DataProtocolRuntimeException;
import com.torneno.core.expr.portable.dataprotocol.KeyPrefs;
import com.torneno.core.expr.portable.dataprotocol.ReadDataProtocol;
import com.torneno.core.expr.portable.dataprotocol.ReadDataProtocol.KeyStatus;
import com.torneno.core.expr.portable.dataprotocol.WriteDataProtocol;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.core.expr.portable.storage.lens.Lens;
import com.torneno.core.expr.portable.storage.lens.LensLevel;
import com.torneno.core.expr.portable.storage.lens.LensLevelVector;
import com.torneno.core.expr.tree.Select.SelectIndex;
import com.torneno.core.util.ByteProcessingOutputStream;
import com.torneno.core.util.PortableArrayUtils;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.io.IOException;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Stream;

public class StorageVariant extends StorageCompositeNullableAtom<Variant>
{
  private static final long serialVersionUID = 1L;

  /**
   * Single shared instance returned by getInstance; the constructor is protected so subclasses can
   * still be created.
   */
  private static final StorageVariant INSTANCE = new StorageVariant ();
  /**
   * Shared by every zero-length request in newArray, so callers must not write into it or expect a
   * distinct empty array.
   */
  static final Variant[] EMPTY_ARRAY = new Variant[0];
  /**
   * Bounds used by intValueExact to reject JSON integers that do not fit in an int.
   */
  private static final BigInteger MIN_INTEGER = BigInteger.valueOf (Integer.MIN_VALUE);
  private static final BigInteger MAX_INTEGER = BigInteger.valueOf (Integer.MAX_VALUE);

  private static final String [] EMPTY_STRING_ARRAY = new String [] { };
  /**
   * Filled lazily by initJsonVariantShortcircuitTypesIfNecessary. The isValid* helpers read it
   * directly, so isAllJsonVariantShortcircuitTypes must initialise it before calling them.
   */
  private static ImmutableSet jsonVariantShortcircuitTypes;

  protected StorageVariant ()
  {
  }
  
  public static StorageVariant getInstance ()
  { 
    return INSTANCE;
  }

  @Override
  public StorageVariantArray getArrayStorage ()
  {
    return StorageVariantArray.getInstance ();
  }

  @Override
  public Class getStorageClass ()
  {
    return Variant.class;
  }

  @Override
  public boolean isInstance (Object o)
  {
    return o instanceof Variant;
  }

  @Override
  public boolean isImmutable ()
  {
    return true;
  }

  @Override
  public Variant[] newArray (int size)
  {
    // A zero size returns the shared EMPTY_ARRAY instead of allocating a new array.
    return size != 0 ? new Variant[size] : EMPTY_ARRAY;
  }

  @Override
  public long getMemoryWeight (Variant storageValue)
  {
    // A variant weighs what its runtime value weighs, and a Java null variant counts as zero.
    return storageValue == null ? 0 : storageValue.getRuntimeValue ().getMemoryWeight ();
  }

  @Override
  public Object[] newArrayTypedValueStorage (Type expectedType, int size)
  {
    // The thunk builds the typed-value array whatever the expected type is.
    return EvaluationEnvironment.getThunk ().newTypedValueArray (size);
  }

  /**
   * Reads the raw pair form [value, typeId]; any other length raises the storageValueOf error. For
   * example, {5, id of INTEGER} gives a variant holding INTEGER 5. A null id, the id
   * Integer.MIN_VALUE, or an id with no known type gives a null variant. A non-Integer id fails
   * the cast.
   */
  private Variant storageValueOfObjectArray (Type expectedType, Object[] array)
  {
    final int length = array.length;
    if (length != 2)
    {
      throw storageValueOfError (expectedType, array);
    }
    final Object t = array[1];
    if (t == null || t.equals (Integer.MIN_VALUE))
    {
      return Variant.getNull ();
    }
    final Type type = Type.getType ((Integer) t);
    if (type == null)
    {
      return Variant.getNull ();
    }
    return Variant.toVariant (type.valueOf (array[0]));
  }

  /**
   * Same pair decoding as the Object[] form, with the int at index 0 boxed when it is passed to
   * the type's valueOf.
   */
  private Variant storageValueOfIntArray (Type expectedType, int[] array)
  {
    final int length = array.length;
    if (length != 2)
    {
      throw storageValueOfError (expectedType, array);
    }
    final int t = array[1];
    if (t == Integer.MIN_VALUE)
    {
      return Variant.getNull ();
    }
    final Type type = Type.getType (t);
    if (type == null)
    {
      return Variant.getNull ();
    }
    return Variant.toVariant (type.valueOf (array[0]));
  }

  /**
   * Tests run in this order: Java null returns null, an existing Variant is returned as is, a
   * Value is wrapped, two-element Object[] and int[] pairs are decoded, and the empty string
   * returns null. Every other input reaches the error at the end.
   */
  @Override
  public Variant storageValueOf (Type expectedType, Object value)
  {
    if (value == null)
    {
      return null;
    }
    else if (isInstance (value))
    {
      return (Variant) value;
    }
    else
    {
      if (value instanceof Value)
      {
        return Variant.toVariant ((Value)value);
      }
      else if (value instanceof Object[])
      {
        return storageValueOfObjectArray (expectedType, (Object[]) value);
      }
      else if (value instanceof int[])
      {
        return storageValueOfIntArray (expectedType, (int[]) value);
      }
      else if (value instanceof String)
      {
        final String string = (String) value;
        // Only the empty string is accepted; any other string falls out of this branch and is
        // rejected below.
        if ("".equals (string))
        {
          return null;
        }
      }
    }
    throw storageValueOfError (expectedType, value);
  }

  @Override
  public Variant getDeprecatedNull ()
  {
    // The deprecated null is a null Variant object, not Java null.
    return Variant.getNull ();
  }

  @Override
  public Variant nullOf (Variant nullStorageValue)
  {
    // The null marker is cloned, so each caller gets its own Variant instance.
    if (nullStorageValue == null)
    {
      return null;
    }
    return nullStorageValue.clone ();
  }

  @Override
  public final boolean isVariant ()
  {
    return true;
  }

  @Override
  public final boolean isVariantOrListOfVariant ()
  {
    return true;
  }

  /**
   * Unwraps a PortableTypedValue by its instance type id. That id picks the nested type, whose
   * storage converts the raw value; the type then builds a Value, which is wrapped into a Variant.
   * Input of any other class becomes a StorageVariantConversionException rather than a bare
   * ClassCastException.
   */
  @Override
  public Variant fromTypedValueStorage (Type<Variant> expectedType, Object typedValueStorage)
  {
    if (typedValueStorage == null)
    {
      return null;
    }
    final PortableTypedValue tv;
    try
    {
      tv = (PortableTypedValue) typedValueStorage;
    }
    catch (final ClassCastException e)
    {
      throw new StorageVariantConversionException ("TypedValueStorage was not a TypedValue, but rather " + typedValueStorage.getClass ());
    }
    final Type nestedType = Type.getType (tv.getInstanceType ());
    Object nestedStorageValue = nestedType.fromTypedValueStorage (tv.getValue ());
    Value value = nestedType.valueOf (nestedStorageValue);
    return Variant.toVariant (value);
  }

  /**
   * A Variant is converted through API.valueToTypedValue. A two-element pair array becomes a typed
   * value built from its type id, widened to Long, and its nested value. Every other shape,
   * including pair arrays of the wrong length, falls through to the exception below.
   */
  @Override
  public Object toTypedValueStorage (Type<Variant> expectedType, Object storageValue)
  {
    if (storageValue == null)
    {
      return null;
    }
    else if (storageValue instanceof Variant)
    {
      final Variant variant = (Variant) storageValue;
      return EvaluationEnvironment.getThunk ().newTypedValue (API.valueToTypedValue (variant));
    }
    else if (storageValue instanceof Object[])
    {
      final Object[] objectArray = (Object[]) storageValue;
      if (objectArray.length == 2)
      {
        final Object nestedStorageValue = objectArray[0];
        // Any Number is accepted as the id and narrowed to int, so a long id is truncated.
        final int nestedTypeId = ((Number) objectArray[1]).intValue ();
        return EvaluationEnvironment.getThunk ().newTypedValue (Long.valueOf (nestedTypeId), nestedStorageValue);
      }
    }
    else if (storageValue instanceof int[])
    {
      final int[] intArray = (int[]) storageValue;
      if (intArray.length == 2)
      {
        // The int is autoboxed to an Integer, which becomes the nested storage value.
        final Object nestedStorageValue = intArray[0];
        final int nestedTypeId = intArray[1];
        return EvaluationEnvironment.getThunk ().newTypedValue (Long.valueOf (nestedTypeId), nestedStorageValue);
      }
    }
    final String msg = "Value must be of length two for type " + expectedType.getTypeId () + " whose foundation is Variant";
    throw new StorageVariantConversionException (msg);
  }
  
  @Override
  public Object asParameter (Type expectedType, Object storageValue)
  {
    if (storageValue == null)
    {
      return null;
    }
    // A non-null storage value must be a Variant; its own asParameter supplies the result.
    return ((Variant) storageValue).asParameter ();
  }

  @Override
  public final Variant deepCopyOf (Variant object)
  {
    // The deep copy relies on Variant.clone, and null passes through unchanged.
    return object != null ? object.clone () : null;
  }

  // Drops a leading drill-into-variant sentinel from the indices.
  protected Value[] handleSentinel (Value[] idx)
  {
    // Compares by identity with the sentinel value and looks only at the first index. For example,
    // [SENTINEL, 3] becomes [3], while [3, SENTINEL] is left alone.
    if (idx.length > 0 && idx[0] == Sentinels.DRILL_INTO_VARIANT_OR_UNION.asValue ())
    {
      idx = PortableArrayUtils.removeAtIndexInto (idx, 0, new Value[idx.length - 1]);
    }
    return idx;
  }

  /**
   * Handles a key with requested indices, which is a patch inside an existing variant. The type is
   * read from "t" of the key with its requested indices removed, because the type belongs to the
   * whole variant rather than the indexed part. A missing type aborts with
   * DataProtocolRuntimeException. The stored type's storage then inserts or updates, receiving the
   * new variant's type and unwrapped value. The value must be a non-null Variant for the casts to
   * succeed.
   */
  private <P> void updatePiecemealWithRequestIndices (WriteDataProtocol writeDataProtocol, KeyPrefs keyPrefs, DataProtocolKey key, P value,
      Type castTo, AnnotationList annotationList, boolean isInsert, Token operator, Session session)
  {
    final Box<Type> variantType = writeDataProtocol.select (key.removeAllRequestedIndex ().appendSynthetic ("t"),
        Type.TYPE);
    if (variantType.isNullOrEmpty ())
    {
      throw new DataProtocolRuntimeException ("Type of the variant is missing, " + (isInsert ? "insert" : "update") + " failed");
    }
    if (isInsert)
    {
      variantType.open ().getStorage ().insertPiecemeal (writeDataProtocol, keyPrefs, key, ((Variant) value).getType (), castTo, ((Variant) value).getValue (),
          annotationList);
    }
    else
    {
      variantType.open ().getStorage ().updatePiecemeal (writeDataProtocol, keyPrefs, key, ((Variant) value).getType (), castTo, ((Variant) value).getValue (),
          annotationList, operator, session);
    }

  }

  /**
   * An insert is an upsert forced to KeyStatus.NEW, with plain assignment and the default session.
   */
  @Override
  public <P> void insertPiecemeal (WriteDataProtocol writeDataProtocol, KeyPrefs keyPrefs, DataProtocolKey key, Type<P> type, Type castTo, P value,
      AnnotationList annotationList)
  {
    upsertPiecemeal (writeDataProtocol, keyPrefs, key, type, castTo, value, annotationList, KeyStatus.NEW, Lex.Token.ASSIGN,
        DefaultSession.getDefaultSession ());
  }

  /**
   * Picks one of three paths: a patch through requested indices, a null write through
   * nullUpdateCheck, or a full write. The full write first tries to update the stored variant in
   * place. When that is not possible, it writes the unwrapped value with the variant type's own
   * storage and then refreshes the "n" and "t" synthetics.
   */
  @Override
  public <P> void upsertPiecemeal (WriteDataProtocol writeDataProtocol, KeyPrefs keyPrefs, DataProtocolKey key, Type<P> type, Type castTo, P value,
      AnnotationList annotationList, KeyStatus containedStatus, Token operator, Session session)
  {
    // Every branch below tests isNew or isContained, so the incoming status is resolved against
    // the protocol first.
    containedStatus = resolveKeyStatus (writeDataProtocol, key, containedStatus);

    // The value key will be filled out by the operation below.  But if we've been asked to do a weird patch, handle it before
    // locating writing the null flag or the type
    if (key.hasRequestedIndices ())
    {
      updatePiecemealWithRequestIndices (writeDataProtocol, keyPrefs, key, value, castTo, annotationList, containedStatus.isNew (), operator, session);

    }
    else if (value == null)
    {
      nullUpdateCheck (writeDataProtocol, keyPrefs, key, annotationList, containedStatus);
    }
    else
    {
      final Variant variant = (Variant) value;
      final Type variantType = variant.getType ();
      // When the declared type and the cast target are the same, no real cast is asked for and the
      // variant's own type is used. For example, with type and castTo both VARIANT, an integer
      // variant gets castToType INTEGER. Otherwise the caller's castTo wins.
      final Type castToType = type.equals (castTo) ? variantType : castTo;

      // Write out the proposed new value
      if (containedStatus.isContained ())
      {
        // An in-place update is tried only for an existing key whose null flag is not set and
        // whose "t" holds a type.
        final Box<Integer> nullMarker = writeDataProtocol.select (key.appendSynthetic ("n"), Type.BOOLEAN);

        if (!evaluateNullBox (nullMarker))
        {
          final Box<Type> oldKeyTypeAvailable = writeDataProtocol.select (key.appendSynthetic ("t"), Type.TYPE);
          if (!oldKeyTypeAvailable.isNullOrEmpty ())
          {
            final Type oldKeyType = oldKeyTypeAvailable.openNonNullable ();
            // If we're doing anything other than pure assignment, then we know the old and new types match
            if (operator != Token.ASSIGN)
            {
              // The old stored type is passed as the cast target, so the compound operator is
              // applied against the value as it is currently stored.
              variantType.getStorage ().upsertPiecemeal (writeDataProtocol, keyPrefs, key, variantType, oldKeyType, variant.getValue (), annotationList,
                  KeyStatus.CONTAINED, operator, session);
              return;
            }
            else if (oldKeyType.equals (variantType))
            {
              // For an assignment with the same type, the inner storage overwrites in place and
              // the synthetics stay valid, so it returns early.
              variantType.getStorage ().upsertPiecemeal (writeDataProtocol, keyPrefs, key, variantType, castToType, variant.getValue (), annotationList,
                  KeyStatus.CONTAINED, operator, session);
              return;
            }
            else
            {
              // When the type changes, the old inner value is removed with the old type's storage;
              // the code then falls through to write the new type and value.
              oldKeyType.getStorage ().deletePiecemeal (writeDataProtocol, keyPrefs, key, oldKeyType);
            }
          }
        }
      }
      // An existing key gets here when no early return happened: its null flag was set, its type
      // was missing, or its type changed.
      if (containedStatus.isContained ())
      {
        // If we're not able to execute the rather complex update above, fall thru to
        // check the variant type key and then jam the variant type and value into
        // the key. But first we need to get rid of the old type if it was around.
        writeDataProtocol.deleteKeyOfType (key.appendSynthetic ("t"), Type.TYPE);
      }
      // Replace the working key with the unwrapped value.
      variantType.getStorage ().upsertPiecemeal (writeDataProtocol, keyPrefs, key, variantType, castToType, variant.getValue (), annotationList, KeyStatus.NEW,
          operator, session);

      // We need to add the extra synthetic keys if we updated and we were not doing a patch.
      checkAndSetSynthetic (writeDataProtocol, key, "n", Type.BOOLEAN, 0, annotationList);
      // Just before this, "n" was set to 0, meaning not null. The type key is refreshed the same
      // way, with a write only when it differs; for example, INTEGER replaced by STRING rewrites
      // "t", while an unchanged type costs one select and no write.
      if (!containedStatus.isNew () || !key.hasRequestedIndices ())
      {
        checkAndSetSynthetic (writeDataProtocol, key, "t", Type.TYPE, variantType, annotationList);
      }

    }
  }

  /**
   * Writes a null variant. A new key only gets the null flag set to 1. An existing key already
   * flagged null is left untouched. An existing non-null key gets the flag set to 1, its inner
   * value deleted through the stored type's storage, and its "t" removed.
   */
  private void nullUpdateCheck (WriteDataProtocol writeDataProtocol, KeyPrefs keyPrefs, DataProtocolKey key, AnnotationList annotationList,
      KeyStatus containedStatus)
  {
    if (containedStatus.isNew ())
    {
      // A new key has no old value or type to clear, so setting the flag is enough.
      writeDataProtocol.upsert (key.appendSynthetic ("n"), Type.BOOLEAN, Integer.valueOf (1), annotationList);
      return;
    }
    else
    {
      final Box<Integer> nullMarker = writeDataProtocol.select (key.appendSynthetic ("n"), Type.BOOLEAN);
      if (evaluateNullBox (nullMarker))
      {
        return;
      }
      else
      {
        // Replace the non-null with a null. Get rid of the old values other than the null marker, which we will set to 1.
        writeDataProtocol.upsert (key.appendSynthetic ("n"), Type.BOOLEAN, Integer.valueOf (1), annotationList);
        final Box<Type> variantTypeAvailable = writeDataProtocol.select (key.appendSynthetic ("t"), Type.TYPE);
        if (!variantTypeAvailable.isNullOrEmpty ())
        {
          final Type variantType = variantTypeAvailable.openNonNullable ();
          // Start by deleting the current value
          variantType.getStorage ().deletePiecemeal (writeDataProtocol, keyPrefs, key, variantType);
          // The type key is deleted only if it is still present after the nested delete.
          if (writeDataProtocol.containsKey (key.appendSynthetic ("t")))
          {
            writeDataProtocol.deleteKeyOfType (key.appendSynthetic ("t"), Type.TYPE);
          }
        }
        else if (writeDataProtocol.containsKey (key))
        {
          // Without a recorded type, only the bare value key is removed, and only if it exists.
          writeDataProtocol.deleteKeyOfType (key, Type.TYPE);
        }
      }
    }
  }


  @Override
  public <P> void updatePiecemeal (WriteDataProtocol writeDataProtocol, KeyPrefs keyPrefs, DataProtocolKey key, Type<P> type, Type castTo, P value,
      AnnotationList annotationList, Token operator, Session session)
  {
    // An update is an upsert that treats the key as already contained.
    upsertPiecemeal (writeDataProtocol, keyPrefs, key, type, castTo, value, annotationList, KeyStatus.CONTAINED, operator, session);

  }

  // Convenience method for upsert if about to be overwritten.
  private <P> boolean checkAndSetSynthetic (WriteDataProtocol writeDataProtocol, DataProtocolKey key, String syntheticToAdd, Type<P> type, P value,
      AnnotationList annotationList)
  {
    final DataProtocolKey syntheticKey = key.appendSynthetic (syntheticToAdd);
    final Box<P> oldValue = writeDataProtocol.select (syntheticKey, type);
    if (oldValue.isNullOrEmpty () || !oldValue.openNonNullable ().equals (value))
    {
      writeDataProtocol.upsert (syntheticKey, type, value, annotationList);
      return true;
    }
    return false;
  }

  /**
   * The inner value is deleted through the storage of the type stored in "t", if one is recorded.
   * The "n" and "t" synthetics describe the whole variant, so a delete with requested indices,
   * which removes only a part, leaves them in place.
   */
  @Override
  public <P> void deletePiecemeal (WriteDataProtocol writeDataProtocol, KeyPrefs keyPrefs, DataProtocolKey key, Type<P> type)
  {
    final Box<Type> variantTypeAvailable = writeDataProtocol.select (key.appendSynthetic ("t"), Type.TYPE);
    if (!variantTypeAvailable.isNullOrEmpty ())
    {
      final Type variantType = variantTypeAvailable.openNonNullable ();

      variantType.getStorage ().deletePiecemeal (writeDataProtocol, keyPrefs, key, variantType);
    }
    // Delete the remaining variant synthetics, cleaning up partial requested indices
    if (!key.hasRequestedIndices ())
    {
      writeDataProtocol.deleteKeyOfType (key.appendSynthetic ("n"), Type.BOOLEAN);
      writeDataProtocol.deleteKeyOfType (key.appendSynthetic ("t"), Type.TYPE);
    }
  }

  /**
   * Reads both synthetics first. If the null flag is set or no type is stored, it returns a null
   * value of the requested type. Otherwise the stored type's storage reads the inner value, which
   * is wrapped in a new Variant and handed to the requested type's valueOf.
   */
  @Override
  public <P> Value selectPiecemealValue (ReadDataProtocol readDataProtocol, KeyPrefs keyPrefs, DataProtocolKey key, Type<P> type, Session session)
  {

    final Box<Integer> nullMarker = readDataProtocol.select (key.appendSynthetic ("n"), Type.BOOLEAN);
    final Box<Type> variantTypeAvailable = readDataProtocol.select (key.appendSynthetic ("t"), Type.TYPE);
    // Check for null before anything else. If this is true, we do not find any associated synthetics for that value.
    if (evaluateNullBox (nullMarker) || variantTypeAvailable.isNullOrEmpty ())
    {
      // A missing type is treated like a set null flag, so a value key without "t" reads as null.
      return type.valueOf ((P) null);
    }
    else
    {
      final Type variantType = variantTypeAvailable.openNonNullable ();
      // Read the value with its own type's storage and wrap it back in a variant.
      return type.valueOf ((P) new Variant (variantType.getStorage ().selectPiecemealValue (readDataProtocol, keyPrefs, key, variantType, session)));
    }
  }

  @Override
  protected Value<Variant> doDelete (Value<Variant> value, Value[] index, Session session)
  {
    // The sentinel is dropped first, and the delete runs on the inner value; the result is wrapped
    // again under the container's type.
    index = handleSentinel (index);
    return value.getType ().valueOf (Variant.toVariant (value.getValue ().delete (index, session)));
  }

  @Override
  protected Value doInsert (Value<Variant> value, Value[] indices, Value assignValue, Session session)
  {
    indices = handleSentinel (indices);
    // The insert runs on the inner value with NullExpansion.NULL; the result is wrapped back into
    // a Variant below.
    Value avt = value.getValue ().insert (indices, assignValue, session, NullExpansion.NULL);

    return value.getType ().valueOf (Variant.toVariant (avt));
  }

  @Override
  protected Value doSelect (Value<Variant> value, SelectIndex[] indices, Value defaultValue, Session session, boolean isInsideSysRule)
  {
    // A null variant selects to a null value whatever the indices are.
    final Variant v = value.getValue ();
    if (v == null)
    {
      return Value.getNull ();
    }
    // Does the same as handleSentinel, but for SelectIndex entries, comparing each index value by
    // identity with the sentinel.
    if (indices.length > 0 && indices[0].getIndexValue () == Sentinels.DRILL_INTO_VARIANT_OR_UNION.asValue ())
    {
      indices = PortableArrayUtils.removeAtIndexInto (indices, 0, new SelectIndex[indices.length - 1]);
    }

    // A single null index returns the variant itself instead of selecting into it. For example,
    // [null] on a variant holding INTEGER 5 returns that variant.
    return (1 == indices.length && indices[0].getIndexValue ().isNull ()) ? v : v.select (indices, defaultValue, session, isInsideSysRule);
  }

  @Override
  protected Value doUpdate (Value value, Value[] idx, Value assignValue, UpdateMode updateMode, Session session)
      throws InvalidTypeException
  {
    // When the update mode does not preserve variants, an update with no indices replaces the
    // whole value, so the result may not be a variant. When variants are preserved, even an empty
    // index list goes through the inner update and is wrapped again.
    if(!updateMode.shouldPreserveVariants ()) {
      if (idx.length == 0)
        {
          return assignValue;
        }
    }

    // The sentinel is removed after the empty check, so [SENTINEL] alone becomes an empty index
    // list that reaches the inner update.
    idx = handleSentinel (idx);
    final Type type = value.getType ();
    // The stored value of a Variant-typed value is itself a Value, which is what makes this cast
    // hold.
    final Value valueInsideVariant = (Value) value.getValue ();
    final Value updatedValue = valueInsideVariant.update (idx, assignValue, updateMode, session);
    return type.valueOf (Variant.toVariant (updatedValue));
  }

  @Override
  public void writeBytesOfValue (ByteProcessingOutputStream outputStream, Type<Variant> type, Variant value)
  {
    // Only the runtime value's bytes are written; this method adds no variant marker of its own.
    final Value<?> unwrappedValue = value.getRuntimeValue();
    Value.writeBytes(outputStream, unwrappedValue);
  }

  @Override
  public boolean isComposablySerialized ()
  {
    return true;
  }

  @Override
  public void serializeContents (final ValueSerializer valueSerializer, final Value value) throws ValueSerializer.SerializationException
  {
    final Variant variantValue = (Variant) value.getValue();
    // The variant is written as an ordinary value. deserializeContents wraps whatever comes back
    // through toVariant, so a round trip yields a Variant even when a plain value is read.
    valueSerializer.writeValue(variantValue);
  }

  @Override
  public Variant deserializeContents (final ValueDeserializer valueDeserializer, final Type<Variant> targetType) throws ValueDeserializer.DeserializationException
  {
    return Variant.toVariant(valueDeserializer.deserializeValue());
  }

  @Override
  protected int computeStructuralHashOfValue (Object value)
  {
    // Structural hashing and equality are delegated to Variant, so both follow the same
    // definition.
    return ((Variant)value).structuralHashCode();
  }

  @Override
  protected boolean checkStructuralEquality (Object lhs, Object rhs)
  {
    return ((Variant)lhs).equalsStructurally(rhs);
  }

  @Override
  public boolean containsOnlyLambdas(final Variant value)
  {
    if (value == null)
    {
      // A Java null variant holds no lambdas, so it reports false.
      return false;
    }

    return value.getRuntimeValue().containsOnlyLambdas();
  }

  @Override
  public Optional<Type> getNonSerializableType(Variant value, Type<Variant> type) {
    return getTypeThatApplies(value, type, Value::getNonSerializableType);
  }

  @Override
  public Optional<Type> getNonExternalizableType(Variant value, Type type) {
    return getTypeThatApplies(value, type, Value::getNonExternalizableType);
  }

  @Override
  public Optional<Type> getNonPluginType(Variant value, Type<Variant> type) {
    return getTypeThatApplies(value, type, Value::getNonPluginType);
  }

  /**
   * A null variant has nothing to check and returns empty; otherwise the given check runs on the
   * runtime value.
   */
  public Optional<Type> getTypeThatApplies(Variant value, Type type, Function<Value, Optional<Type>> hasType) {
    if (value == null) {
      return Optional.empty();
    }
    return hasType.apply(value.getRuntimeValue());
  }

  /**
   * Builds the set on the first call and reuses it afterwards. It lists scalar types and lists of
   * them; dictionaries and lists of variants are handled by separate paths.
   */
  private static ImmutableSet initJsonVariantShortcircuitTypesIfNecessary() {
    if (jsonVariantShortcircuitTypes == null) {
      // The types that are short-circuited in variant JSON.
      jsonVariantShortcircuitTypes = ImmutableSet.ofArray(
          new Type[] { Type.INTEGER, Type.DOUBLE, Type.STRING, Type.BOOLEAN,
          Type.LIST_OF_INTEGER, Type.LIST_OF_DOUBLE, Type.LIST_OF_STRING, Type.LIST_OF_BOOLEAN});
    }
    return jsonVariantShortcircuitTypes;
  }
  
  /**
   * Each toJsonShortcircuits* helper returns true only after it has written the value. It returns
   * false before writing anything, so the caller can still write the full typed form. Integers at
   * or below -Integer.MAX_VALUE, which are -2147483647 and Integer.MIN_VALUE, are not written
   * bare.
   */
  private static boolean toJsonShortcircuitsInteger (Writer writer, Integer integer) throws IOException
  {
    if (integer == null || integer.intValue () <= -Integer.MAX_VALUE)
    {
      return false;
    }
    StorageInteger.toJson (writer, integer);
    return true;
  }

  private static boolean toJsonShortcircuitsDouble (Writer writer, Double doubleObject) throws IOException
  {
    if (doubleObject == null)
    {
      return false;
    }
    // JSON has no literal for infinity or NaN, so special doubles keep the typed form.
    if (isSpecialDouble (doubleObject))
    {
      return false;
    }
    StorageDouble.toJson (writer, doubleObject);
    return true;
  }
  
  private static boolean toJsonShortcircuitsString (Writer writer, String string) throws IOException
  {
    if (string == null)
    {
      return false;
    }
    StorageString.toJsonWriter (writer, string);
    return true;
  }

  private static boolean toJsonShortcircuitsBoolean (Writer writer, Integer booleanInteger) throws IOException
  {
    if (booleanInteger == null || booleanInteger.intValue () <= -Integer.MAX_VALUE)
    {
      return false;
    }
    StorageIntegerBoolean.toJson (writer, booleanInteger);
    return true;
  }

  /**
   * An empty dictionary becomes {}, while a non-empty one returns false and keeps the typed form.
   */
  private static boolean toJsonShortcircuitsDictionary (Writer writer, Dictionary dictionary) throws IOException
  {
    // Only an empty dictionary is short-circuited.
    if (dictionary != null && dictionary.size () == 0)
    {
      writer.write("{}");
      return true;
    }
    return false;
  }
  
  @SuppressWarnings("boxing")
  private static boolean toJsonShortcircuitsListOfInteger (JsonContext jsonContext, Writer writer, Integer [] integerArray) throws IOException
  {
    // Empty lists return false and keep the typed form, since a bare [] would not say which
    // element type it has. Null elements are allowed, but any element equal to Integer.MIN_VALUE
    // blocks the shortcut.
    if (integerArray == null || integerArray.length == 0)
    {
      return false;
    }
    for (final Integer checkNull : integerArray)
    {
      if (checkNull != null && checkNull == Integer.MIN_VALUE)
      {
        return false;
      }
    }
    StorageIntegerArray.getInstance ().toJson (jsonContext, writer, integerArray, Type.LIST_OF_INTEGER);
    return true;
  }

  /**
   * A single null, infinite or NaN element keeps the whole list in typed form.
   */
  private static boolean toJsonShortcircuitsListOfDouble (JsonContext jsonContext, Writer writer, Double [] doubleArray) throws IOException
  {
    if (doubleArray == null || doubleArray.length == 0)
    {
      return false;
    }
    for (final Double doubleObject : doubleArray)
    {
      if (isSpecialDouble (doubleObject))
      {
        return false;
      }
    }
    StorageDoubleArray.getInstance ().toJson (jsonContext, writer, doubleArray, Type.LIST_OF_DOUBLE);
    return true;
 }

  /**
   * Any non-empty string list is written bare, with no check on its elements.
   */
  private static boolean toJsonShortcircuitsListOfString (JsonContext jsonContext, Writer writer, String [] stringArray) throws IOException
  {
    if (stringArray == null || stringArray.length == 0)
    {
      return false;
    }
    StorageStringArray.getInstance().toJson (jsonContext, writer, stringArray, Type.LIST_OF_DOUBLE);
    return true;
  }
  
  @SuppressWarnings("boxing")
  private static boolean toJsonShortcircuitsListOfBoolean (JsonContext jsonContext, Writer writer, Integer [] booleanArray) throws IOException
  {
    if (booleanArray == null || booleanArray.length == 0)
    {
      return false;
    }
    for (final Integer checkNull : booleanArray)
    {
      if (checkNull != null && checkNull == Integer.MIN_VALUE)
      {
        return false;
      }
    }
    StorageIntegerBooleanArray.getInstance ().toJson (jsonContext, writer, booleanArray, Type.LIST_OF_BOOLEAN);
    return true;
  }

  /**
   * A null array returns false, and an empty array writes [] before any check. Otherwise every
   * element must pass validation, unless the caller already verified them. Each element is then
   * written bare with verified set to true. For example, [Variant(INTEGER 1), Variant(STRING "a")]
   * becomes [1,"a"].
   */
  private static boolean toJsonShortcircuitsListOfVariant (boolean verified, JsonContext jsonContext, Writer writer, Variant[] variants) throws IOException
  {
    if (variants == null) {
      return false;
    }

    final int length = variants.length;
    if (length == 0) {
      writer.write("[]");
      return true;
    }

    if (!verified && !isAllJsonVariantShortcircuitTypes(variants)) {
      return false;
    }

    writer.write('[');
    toJsonShortcircuits (true, jsonContext, writer, variants[0].getValue(), variants[0].getType());
    for (int i = 1; i < length; ++i) {
        writer.write(',');
        final Variant variant = variants[i];
        toJsonShortcircuits (true, jsonContext, writer, variant.getValue(), variant.getType());
    }
    writer.write(']');
    return true;
  }
  
  protected static <T> boolean toJsonShortcircuits (JsonContext jsonContext, Writer writer, T valueOfVariant, Type<T> typeOfVariant) throws IOException
  {
    // The public entry always starts unverified, so lists of variants are checked before anything
    // is written.
    return toJsonShortcircuits (false, jsonContext, writer, valueOfVariant, typeOfVariant);  
  }

  @SuppressWarnings("unchecked")
  private static <T> boolean toJsonShortcircuits (boolean verified, JsonContext jsonContext, Writer writer, T valueOfVariant, Type<T> typeOfVariant) throws IOException
  {
    // Types are matched by equals in a fixed order, and any unlisted type returns false. A
    // dictionary is short-circuited only when the constants say a bare JSON map means a
    // dictionary; readShortCircuitedMap reads an empty map back as DICTIONARY under the same flag.
    final JsonConstants jsonConstants = jsonContext.getJsonConstants ();

    if (Type.INTEGER.equals (typeOfVariant))
    {
      return toJsonShortcircuitsInteger (writer, (Integer) valueOfVariant);
    }
    else if (Type.DOUBLE.equals (typeOfVariant))
    {
      return toJsonShortcircuitsDouble (writer, (Double) valueOfVariant);
    }
    else if (Type.STRING.equals (typeOfVariant))
    {
      return toJsonShortcircuitsString (writer, (String) valueOfVariant);
    }
    else if (Type.BOOLEAN.equals (typeOfVariant))
    {
      return toJsonShortcircuitsBoolean (writer, (Integer) valueOfVariant);
    }
    else if (Type.DICTIONARY.equals (typeOfVariant) && jsonConstants.isShortCircuitedJsonMapIsDictionary ())
    {
      return toJsonShortcircuitsDictionary (writer, (Dictionary) valueOfVariant);
    }
    else if (Type.LIST_OF_INTEGER.equals (typeOfVariant))
    {
      return toJsonShortcircuitsListOfInteger (jsonContext, writer, (Integer[]) valueOfVariant);
    }
    else if (Type.LIST_OF_DOUBLE.equals (typeOfVariant))
    {
      return toJsonShortcircuitsListOfDouble (jsonContext, writer, (Double[]) valueOfVariant);
    }
    else if (Type.LIST_OF_STRING.equals (typeOfVariant))
    {
      return toJsonShortcircuitsListOfString (jsonContext, writer, (String[]) valueOfVariant);
    }
    else if (Type.LIST_OF_BOOLEAN.equals (typeOfVariant))
    {
      return toJsonShortcircuitsListOfBoolean (jsonContext, writer, (Integer[]) valueOfVariant);
    }
    else if (Type.LIST_OF_VARIANT.equals (typeOfVariant))
    {
      return toJsonShortcircuitsListOfVariant (verified, jsonContext, writer, (Variant[]) valueOfVariant);
    }
    else
    {
      return false;
    }
  }

  /**
   * Null counts as special, so helpers that use this check also reject null elements.
   */
  private static final boolean isSpecialDouble (Double item)
  {
    return item == null || item.isInfinite () || item.isNaN ();
  }

  private static boolean isValidJsonVariantShortcircuitListOfDouble (Variant variant)
  {
    // Casts the value to Double[]; the list is rejected if any element is null, infinite or NaN.
    final Double check[] = (Double[]) variant.getValue ();
    final int length = check.length;
    for (int i = 0; i < length; ++i)
    {
      if (isSpecialDouble (check[i]))
      {
        return false;
      }
    }
    return true;
  }

  private static boolean isValidJsonVariantShortcircuitDouble (Variant variant)
  {
    final Double doubleObject = (Double) variant.getValue ();
    return doubleObject != null && !isSpecialDouble (doubleObject);
  }

  private static boolean isValidJsonVariantShortcircuitListOfVariant (Variant variant) {
    final Variant[] childVariantArray = (Variant[])variant.getValue();
    return childVariantArray != null && isAllJsonVariantShortcircuitTypes(childVariantArray);
  }

  /**
   * Looks one level deep: the child variant's type must be in the short-circuit set itself.
   */
  private static boolean isValidJsonVariantShortcircuitVariant (Variant variant) {
    final Variant childVariant = (Variant) variant.getValue ();
    return childVariant != null && jsonVariantShortcircuitTypes.contains(childVariant.getType());
  }

  /**
   * Decides whether one element of a list of variants can be written bare. A null variant or null
   * inner value is rejected. A type outside the set passes only as a list of variants whose
   * elements all pass, or as a variant whose child type is in the set. A type in the set passes
   * unless the variant is null or it is a double containing a special value.
   */
  private static boolean isValidJsonVariantShortcircuitTypes (Variant variant)
  {
    if (variant == null || variant.getValue() == null)
    {
      return false;
    }
    final Type type = variant.getType();
    if (!jsonVariantShortcircuitTypes.contains (type))
    {
      if(Type.LIST_OF_VARIANT.equals(type)) {
        return isValidJsonVariantShortcircuitListOfVariant(variant);
      }
      if(Type.VARIANT.equals(type)) {
        return isValidJsonVariantShortcircuitVariant(variant);
      }
      // If we didn't short-circuit the type
      return false;
    }
    // List of Double containing null or special doubles at any level can make short circuiting order-dependent,
    // so let's not short-circuit them.
    // Double itself cannot be null or special.
    if (variant.isNull()) {
      return false;
    }
    if (Type.LIST_OF_DOUBLE.equals (type))
    {
      return isValidJsonVariantShortcircuitListOfDouble (variant);

    }
    else if (Type.DOUBLE.equals (type))
    {
      return isValidJsonVariantShortcircuitDouble (variant);
    }
    return true;
  }

  private static boolean isAllJsonVariantShortcircuitTypes (Variant [] variants)
  {
    // Null and empty arrays both fail, and the set is initialised before the loop reads it.
    if (variants == null)
    {
      return false;
    }
    else if (variants.length == 0)
    {
      return false;
    }
    initJsonVariantShortcircuitTypesIfNecessary();
    for (final Variant variant : variants)
    {
      if (!isValidJsonVariantShortcircuitTypes (variant))
      {
        return false;
      }
    }
    return true;
  }

  @Override
  public void toJson (JsonContext jsonContext, Writer writer, Variant value, Type type) throws IOException
  {
    // Writes null for a Java null variant. Otherwise it goes through toJsonWriter with a lowered
    // context and the variant's own type as the containing type; toJsonWriterInner then lowers the
    // context once more.
    if (value == null)
    {
      writer.write ("null");
    }
    else
    {
      toJsonWriter (jsonContext.isShortcircuitCommonVariants (), jsonContext.getLowerLevelContext (), writer, value.getValue (), value.getType (),
          value.getType ());
    }
  }

  @Override
  public void toJsonFieldElement (boolean shortcircuitCommonVariants, JsonContext jsonContext, Writer writer, Variant value, Type type, boolean omitNullElements)
      throws IOException
  {
    if (value == null)
    {
      writer.write ("null");
    }
    else
    {
      // A field element uses the caller's short-circuit flag and starts again from the top-level
      // context.
      toJsonWriter (shortcircuitCommonVariants, jsonContext.getTopLevelContext (), writer, value.getValue (), value.getType (), type);
    }
  }

  @Override
  public void toJsonArrayElement (JsonContext jsonContext, Writer writer, Variant value, Type type) throws IOException
  {
    if (value == null)
    {
      writer.write ("null");
    }
    else
    {
      final Type typeOfVariant = value.getType ();
      // When flattening is on and the inner storage can write fields, the element becomes an
      // object of the form {"<typeKey>":<type>...}. Otherwise the element goes through the full
      // toJson path.
      if (jsonContext.isFlattenVariant () && typeOfVariant != null && typeOfVariant.getStorage () instanceof ToJsonFields)
      {
        writer.write ('{');
        writer.write ('"');
        writer.write (jsonContext.getJsonConstants ().getTypeKey ());
        writer.write ("\":");
        toJsonArrayElementInner (jsonContext, writer, value, type, typeOfVariant);
        writer.write ('}');
      }
      else
      {
        toJson (jsonContext, writer, value, type);
      }
    }
  }

  protected void toJsonArrayElementInner (JsonContext jsonContext, Writer writer, Variant value, Type type, Type typeOfVariant) throws IOException
  {
    // The type is written with the context's override, or with ID_QNAME_LOCAL when there is none;
    // the fields follow only for a non-null value.
    jsonContext.getTypeJsonEnumOverride ().orElse (TypeJsonEnum.ID_QNAME_LOCAL).toJson (writer, typeOfVariant);
    final Object valueOfVariant = value.getValue ();
    if (valueOfVariant != null)
    {
      ((ToJsonFields) typeOfVariant.getStorage ()).toJsonFields (true, jsonContext, writer, valueOfVariant, typeOfVariant);
    }
  }

  /**
   * A missing type, a missing type id or the null type id all count as a null type.
   */
  protected static <T> boolean isNullTypeOfVariant (Type<T> typeOfVariant)
  {
    return (typeOfVariant == null || typeOfVariant.getTypeId () == null || typeOfVariant.getTypeId ().intValue () == Integer.MIN_VALUE);
  }

  public <T> void toJsonWriter (boolean shortcircuitCommonVariants, JsonContext jsonContext, Writer writer, T valueOfVariant, Type<T> typeOfVariant,
      Type containingType) throws IOException
  {
    // Entry for nested writing: topLevel is false here, so the top-level flatten branch in
    // toJsonWriterInner is never taken from this call.
    toJsonWriterInner (false, shortcircuitCommonVariants, jsonContext, writer, valueOfVariant, typeOfVariant, containingType);
  }

  private <T> void toJsonWriterInnerNonReversible (JsonContext jsonContext, Writer writer, T valueOfVariant, Type<T> typeOfVariant) throws IOException
  {
    // Without reversibility no type is written: a null type gives null, and any other value is
    // written bare by its own storage.
    if (isNullTypeOfVariant (typeOfVariant))
    {
      writer.write("null");
    }
    else
    {
      typeOfVariant.getStorage ().toJson (jsonContext, writer, valueOfVariant, typeOfVariant);
    }
  }

  /**
   * Steps run in a fixed order: lower the context, try the bare shortcut, handle a non-reversible
   * context, handle a flattened empty dictionary, then write an object. After the type key, the
   * branches handle a null type, a top-level flatten, a flatten with fields, a flatten with the
   * container's storage, or the default form {"<typeKey>":<type>,"<valueKey>":<value>}.
   */
  protected <T> void toJsonWriterInner (boolean topLevel, boolean shortcircuitCommonVariants, JsonContext jsonContext, Writer writer, T valueOfVariant,
      Type<T> typeOfVariant, Type containingType) throws IOException
  {
    jsonContext = jsonContext.getLowerLevelContext (); // All the JsonContext at this level is decremented with some protections.
    if (shortcircuitCommonVariants)
    {
      // The shortcut is tried only when requested. If it succeeds the value is fully written, so
      // nothing else may follow.
      if (toJsonShortcircuits (jsonContext, writer, valueOfVariant, typeOfVariant)) {
        return;
      }
    }
    if (!jsonContext.isReversible ())
    {
      toJsonWriterInnerNonReversible (jsonContext, writer, valueOfVariant, typeOfVariant);
      return;
    }

    // A flattened empty dictionary is written as {} with no type key.
    if (isFlattenedEmptyDictionary (jsonContext, valueOfVariant, typeOfVariant)) {
      writer.write("{}");
      return;
    }

    writer.write('{');
    writer.write ('"');
    final JsonConstants jsonConstants = jsonContext.getJsonConstants ();
    writer.write (jsonConstants.getTypeKey ());

    writer.write("\":");
    // A context reference is dereferenced and its target is wrapped again, so the target's type
    // and value are written in its place.
    if (Type.CONTEXT_REFERENCE.equals (typeOfVariant))
    {
      final Variant variant = new Variant (((ContextReference) valueOfVariant).dereference ());
      valueOfVariant = (T) variant.getValue();
      typeOfVariant = variant.getType();
    }

    // This must be handled before variant writing, otherwise we recurse infinitely.
    if (isNullTypeOfVariant (typeOfVariant))
    {
      writer.write ("null");
    }
    // Flatten is set, and we are the outer-most context
    else if (topLevel && jsonContext.isFlattenVariant ()) {
      // At the outermost level the value is rebuilt into a Variant and written through
      // toJsonVariantValue together with the containing type.
      final Variant reconstructedValueFromCaller = new Variant (typeOfVariant.valueOf (valueOfVariant));
      toJsonVariantValue(true, jsonContext, writer,
          reconstructedValueFromCaller, containingType);
    }
    else if (jsonContext.isFlattenVariant () && typeOfVariant.getStorage () instanceof ToJsonFields && valueOfVariant != null)
    {
      jsonContext.getTypeJsonEnumOverride ().orElse (TypeJsonEnum.ID_QNAME_LOCAL).toJson (writer, typeOfVariant);
      ((ToJsonFields) typeOfVariant.getStorage ()).toJsonFields (true, jsonContext, writer, valueOfVariant, typeOfVariant);
    }
    else if (jsonContext.isFlattenVariant ()) {
      // We can't use the type of the variant to encode the value inside.  For lists, we do not want to figure
      // out what sort of element is inside.  So if the container says it's a list, we will respect that.
      final Storage storage = (containingType == null || Type.VARIANT.equals(containingType))?  typeOfVariant.getStorage() : containingType.getStorage ();
      storage.toJsonVariantValue(true, jsonContext, writer, valueOfVariant, typeOfVariant);
    }
    else
    {
      // Call a virtual function to get the key. Variant may not be the container type.
      jsonContext.getTypeJsonEnumOverride ().orElse (TypeJsonEnum.ID_XSD_QNAME_LOCAL).toJson (writer, typeOfVariant);
      writer.write (",\"");
      // The value key comes from the containing type's storage when there is one, and otherwise
      // from this storage.
      writer.write (containingType!=null ? containingType.getStorage ().getJsonValueKey (jsonConstants) : getJsonValueKey (jsonConstants));
      writer.write ("\":");
      // The inner type's storage writes the value using the already lowered context.
      typeOfVariant.getStorage ().toJson (jsonContext, writer, valueOfVariant, typeOfVariant);
    }
    writer.write ('}');
  }

  private static <T> boolean isFlattenedEmptyDictionary(JsonContext jsonContext, T valueOfVariant, Type<T> typeOfVariant) {
    // The type is compared by identity with Type.DICTIONARY, not with equals.
    if (jsonContext.isFlattenVariant() && typeOfVariant == Type.DICTIONARY && valueOfVariant instanceof Dictionary) {
      return ((Dictionary) valueOfVariant).size() == 0;
    }
    return false;
  }

  /**
   * Maps a bare JSON scalar token to a value. BigInteger becomes INTEGER and must fit in an int or
   * ArithmeticException is thrown. BigDecimal becomes DOUBLE, String becomes STRING, and the TRUE
   * and FALSE tokens become the boolean values. Any other token returns null so that the caller
   * raises the error.
   */
  @SuppressWarnings("boxing")
  private static Value readTypedValueShortcircuit (Object next)
  {
    if (next instanceof BigInteger)
    {
      return Type.INTEGER.valueOf (intValueExact ((BigInteger) next));
    }
    else if (next instanceof BigDecimal)
    {
      return Type.DOUBLE.valueOf(((BigDecimal) next).doubleValue());
    }
    else if (next instanceof String)
    {
      return Type.STRING.valueOf ((String) next);
    }
    else if (JsonReader.TRUE.equals (next))
    {
      return Value.TRUE;
    }
    else if (JsonReader.FALSE.equals (next))
    {
      return Value.FALSE;
    }
    else
    {
      return null;
    }
  }

  public static int intValueExact (BigInteger bigInteger) {
    // For example, 2147483648 throws, while -2147483648 and 2147483647 are returned unchanged.
    if (MIN_INTEGER.compareTo (bigInteger) > 0 || MAX_INTEGER.compareTo (bigInteger) < 0) {
      throw new ArithmeticException("BigInteger out of int range");
    }

    return bigInteger.intValue();
  }

  private static Value readShortCircuitedArray (JsonReader reader) throws IOException
  {
    // The array is parsed as variants. A null result becomes an empty list of variants; otherwise
    // toListOfValue narrows the list when it can.
    final Variant [] variants = StorageVariantArray.getInstance().fromJsonArray (Type.VARIANT, reader, JsonReader.OPEN_BRACKET);
    if (variants == null)
    {
      return Type.LIST_OF_VARIANT.valueOf (new Variant [0]);
    }
    return toListOfValue (variants);
  }

  /**
   * Uses a typed list when every element is non-null and shares one non-list type. For example,
   * [Variant(INTEGER 1), Variant(INTEGER 2)] becomes LIST_OF_INTEGER {1, 2}. Any null element,
   * list-typed element or mix of types gives LIST_OF_VARIANT instead. An empty body leaves rep
   * null and so produces an empty LIST_OF_VARIANT.
   */
  private static Value toListOfValue (final Value [] body)
  {
    final int length = body.length;
    Type rep = null;

    for (final Value check : body)
    {
      if (check == null)
      {
        rep = null;
        break;
      }
      else if (rep == null)
      {
        rep = check.getType ();
        if (rep.isListType ())
        {
          rep = null;
          break;
        }
      }
      else if (!rep.equals (check.getType ()))
      {
        rep = null;
        break;
      }
    }
    if (rep != null)
    {
      final Object [] r = rep.getStorage ().newArray (length);
      for (int i = 0; i < length; ++i)
      {
        r[i] = body[i].getValue ();
      }
      return rep.listOf ().valueOf (r);
    }
    final Variant [] result = new Variant [length];
    for (int i = 0; i < length; ++i)
    {
      if (body[i] == null)
      {
        result[i] = null;
      }
      else if (body[i].getValue () instanceof Variant)
      {
        // An element whose value is itself a Variant is unwrapped one level, not wrapped again.
        result[i] = (Variant) body[i].getValue ();
      }
      else
      {
        result[i] = Variant.toVariant (body[i]);
      }
    }
    return Type.LIST_OF_VARIANT.valueOf (result);
  }

  /**
   * Braces without a type key are read as a field map whose values are variants. An empty map
   * becomes DICTIONARY when the constants ask for it; anything else becomes MAP.
   */
  private static Value readShortCircuitedMap (JsonReader reader, Object jsonToken) throws IOException
  {
    final ImmutableDictionary immutableDictionary = StorageFieldAddressable.fromBracedJsonToImmutableDictionary (reader, jsonToken,
        new KeyToTypeSupplier (Type.VARIANT), ImmutableDictionary.DEFAULT_KEY_CONFIG);
    if (immutableDictionary.isEmpty () && reader.getJsonConstants ().isShortCircuitedJsonMapIsDictionary ())
    {
      return Type.DICTIONARY.valueOf (StorageDictionary.fromImmutableDictionary (immutableDictionary));
    }
    else
    {
      return Type.MAP.valueOf (immutableDictionary);
    }
  }

  /**
   * Static convenience function to read a typed value, for situations where the Type when reading
   * the container may not be the actual Type of the value inside.
   */
  public static Value readTypedValue (JsonReader reader) throws IOException
  {
    final Object jsonToken = reader.next ();
    if (JsonReader.NULL.equals (jsonToken))
    {
      // A JSON null gives a Java null, which fromJson passes on as a null variant.
      return null;
    }
    else if (JsonReader.OPEN_BRACE.equals (jsonToken))
    {
      return readTypedValueAfterOpenBrace (reader);
    }
    else if (JsonReader.OPEN_BRACKET.equals (jsonToken))
    {
      return readShortCircuitedArray (reader);
    }

    else
    {
      final Value shortcircuitedValue = readTypedValueShortcircuit (jsonToken);
      if (shortcircuitedValue != null)
      {
        return shortcircuitedValue;
      }
    }
    // Reached for tokens such as a close bracket or a colon, which no branch accepts; the error
    // reports that an open brace was expected.
    throw JsonRuntimeException.receivedButExpected (jsonToken, JsonReader.OPEN_BRACE);
  }
  
  private static void validateCloseBrace (JsonReader reader, int initialCursor)
  {
    // We have to consume the rest of the brace or we get syntax error.
    if (null == reader.expectOrScan (initialCursor, JsonReader.CLOSE_BRACE))
    {
      // The comma is just for error logging.
      throw JsonRuntimeException.receivedButExpected (null, JsonReader.COMMA, JsonReader.CLOSE_BRACE);
    }
  }

  /**
   * This will parse an open brace and consume the close brace. It must consume the close brace because
   * we must handle this peculiar format of never ever juxtaposing Variant and Keyword. The type of the
   * value must be found before the value is parsed.
   */
  static Value readTypedValueAfterOpenBrace (JsonReader reader) throws IOException
  {
    final JsonConstants jsonConstants = reader.getJsonConstants ();
    final String typeKey = jsonConstants.getTypeKey ();

    // The object's start is kept so that expectOrScanThen can find the type key and the value key
    // in either order.
    final int initialCursor = reader.getCursor ();

    final Object jsonTokenTypeKey = reader.expectOrScanThen (initialCursor, typeKey, JsonReader.COLON);
    if (jsonTokenTypeKey == null)
    {
      // Without a type key the object is an ordinary map; the next token is passed on as the map's
      // first token.
      return readShortCircuitedMap (reader, reader.next ());
    }

    reader.expectKeyword (JsonReader.COLON);

    // The type token changes. Reader needs to reset back to the beginning and read the type key first to see if rest
    // of the map can be short circuited into lower type such as LIST_OF_STRING, ... etc.
    final Type keyType = TypeJsonEnum.ANY.fromJsonObject (reader.next ());
    if (keyType == null)
    {
      validateCloseBrace (reader, initialCursor);
      // An unknown or null type still has its closing brace consumed, and then Java null is
      // returned.
      return null;
    }
    final int endOfTypeCursor = reader.getCursor ();

    final Storage keyTypeStorage = keyType.getStorage ();
    final String jsonValueKey = keyTypeStorage.getJsonValueKey (jsonConstants);
    Object jsonTokenValueKey = reader.expectOrScanThen (initialCursor, jsonValueKey, JsonReader.COLON);
    if (jsonTokenValueKey == null)
    {
      // The is probably a special format for that key type or, as a last resort, is a DICTIONARY.
      if (keyTypeStorage instanceof FromJsonFields)
      {
        // The reader goes back to the object's start so that the fields reader sees every entry,
        // including the type key.
        reader.seek (initialCursor);
        return keyType.valueOf (((FromJsonFields) keyTypeStorage).fromJsonFields (keyType, reader, typeKey));
      }
      else if (keyType.getStorage () instanceof StorageRecord)
      {
        // A record type without a value key reads as an empty record.
        validateCloseBrace (reader, initialCursor);
        return keyType.valueOf (StorageRecord.emptyRecord (keyType));
      }
      else
      {
        // These fallback value keys are tried in this order: the type's own key, then "#v", then
        // "value". If none is found, the result is a null value of the type.
        jsonTokenValueKey = reader.expectOrScanThen (initialCursor, "#v", JsonReader.COLON);
        if (jsonTokenValueKey == null)
        {
          jsonTokenValueKey = reader.expectOrScanThen (initialCursor, "value", JsonReader.COLON);
        }
        if (jsonTokenValueKey == null)
        {
          validateCloseBrace (reader, initialCursor);
          return keyType.valueOf ((Object) null);
        }
      }
    }
    reader.expectKeyword (JsonReader.COLON);
    // The value is parsed by the storage of the type found in the type key.
    final Value value = keyType.valueOf (keyTypeStorage.fromJson (keyType, reader));

    final int endOfValueCursor = reader.getCursor ();
    // Checks the punctuation without assuming key order. For example, in
    // {"<typeKey>":X,"<valueKey>":5} the type ends first: the reader seeks there and expects a
    // comma, then seeks to the end of the value and expects a close brace. With the value first,
    // min and max swap the roles.
    reader.seek (Math.min (endOfTypeCursor, endOfValueCursor));
    reader.expectKeyword (JsonReader.COMMA);
    reader.seek (Math.max (endOfTypeCursor, endOfValueCursor));
    reader.expectKeyword (JsonReader.CLOSE_BRACE);

    return value;
  }

  // Reads a typed value and wraps it in a Variant.
  @Override
  public Variant fromJson (Type type, JsonReader reader) throws IOException
  {
    // A null result gives null, a value that is already a Variant is returned as is, and anything
    // else is wrapped.
    final Value value = readTypedValue (reader);
    if (value == null)
    {
      return null;
    }
    else if (value instanceof Variant)
    {
      return (Variant) value;
    }

    return Variant.toVariant (value);
  }

  @Override
  public void gatherValuesOf (Variant value, Type type, Set usernames, Type typeToGather)
  {
    // Gathering is delegated to the inner type's storage; a null or untyped variant contributes
    // nothing.
    if (value != null && value.getType () != null)
    {
      value.getType ().getStorage ().gatherValuesOf (value.getValue (), value.getType (), usernames, typeToGather);
    }
  }

  @Override
  public Variant usernameUuidTransformation (Variant value, Type type, UserUuidTransformer uuidToUsernameMap)
  {      

    // The inner value is transformed by its own type's storage and wrapped again. A null variant,
    // null inner value or missing type is returned unchanged.
    if (value != null && value.getValue () != null && value.getType () != null)
    {
      final Type valueType = value.getType ();
      final Object val = value.getValue ();
      final Value newVal = valueType.valueOf (valueType.getStorage ().usernameUuidTransformation (val, valueType, uuidToUsernameMap));      
      return Variant.toVariant (newVal);
      
    }
    return value;
  }

  @Override
  public Stream<Value> streamDescendantValues(Value<Variant> value) {
    // A null variant has no descendants. Otherwise the value is devarianted and its own type's
    // storage streams its descendants.
    if (Value.isNull(value)) {
      return Stream.empty();
    }

    // descend into variant
    Value devarianted = Devariant.devariant(value);
    return devarianted.getType().getStorage().streamDescendantValues(devarianted);
  }

  @Override
  protected boolean isDefaultValue(final Type<Variant> type, final Variant value)
  {
    // Beyond the inherited test, a non-null variant counts as default only when its inner type
    // equals the declared type.
    return super.isDefaultValue(type, value) && (value == null || type.equals(value.getType()));
  }

  @Override
  protected boolean supportsRequestedIndex(ReadDataProtocol dataProtocol, DataProtocolKey key, Type containerType, SelectIndex requestedIndex)
  {
    // Whether a requested index is supported depends on the inner type found by lensLevelType, not
    // on the variant itself.
    return lensLevelType(dataProtocol, key).getStorage().supportsRequestedIndex(dataProtocol, key, containerType, requestedIndex);
  }

  @Override
  protected LensLevel lensInto(Lens lensInto, Type lensIntoContainingType, SelectIndex requestedIndex, DataProtocolKey key)
  {
    final ReadDataProtocol dataProtocol = lensInto.getDataProtocol();
    // The level must not be null before the inner type is looked up; navigation then continues in
    // the inner type's storage, with that inner type as the containing type.
    requireLensLevelNotNull(dataProtocol, key, lensIntoContainingType);
    final Type typeOfVariant = lensLevelType(dataProtocol, key);

    return typeOfVariant.getStorage().lensInto(lensInto, typeOfVariant, requestedIndex, key);
  }

  @Override
  protected LensLevelVector lensAllInto(Lens lensInto, Type lensIntoContainingType, DataProtocolKey key)
  {
    final ReadDataProtocol dataProtocol = lensInto.getDataProtocol();
    // Same order as lensInto: require a non-null level, find the inner type, then let its storage
    // lens into all elements.
    requireLensLevelNotNull(dataProtocol, key, lensIntoContainingType);
    final Type typeOfVariant = lensLevelType(dataProtocol, key);

    return typeOfVariant.getStorage().lensAllInto(lensInto, typeOfVariant, key);
  }
}
