package com.torneno.core.expr.portable.storage;

import com.torneno.core.data.DefaultSession;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AnnotationList;
import com.torneno.core.expr.Lex;
import com.torneno.core.expr.UpdateMode;
import com.torneno.core.expr.bind.serialization.ValueDeserializer;
import com.torneno.core.expr.bind.serialization.ValueSerializer;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.fn.serialization.Externalize;
import com.torneno.core.expr.fn.serialization.Internalize;
import com.torneno.core.expr.monitoring.IllegalStateMetric;
import com.torneno.core.expr.portable.Condense;
import com.torneno.core.expr.portable.JsonConstants;
import com.torneno.core.expr.portable.JsonContext;
import com.torneno.core.expr.portable.JsonReader;
import com.torneno.core.expr.portable.JsonRuntimeException;
import com.torneno.core.expr.portable.KeysOptimized;
import com.torneno.core.expr.portable.NullExpansion;
import com.torneno.core.expr.portable.NumericClass;
import com.torneno.core.expr.portable.PropertyDescriptor;
import com.torneno.core.expr.portable.PropertyDescriptorValue;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.box.Box;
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
import com.torneno.core.op.TypeCast;
import com.torneno.core.type.TypeCastException;
import com.torneno.core.type.TypeException;
import com.torneno.core.util.ByteProcessingOutputStream;
import com.torneno.core.util.PortableArrayUtils;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.io.IOException;
import java.io.Serializable;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import static com.torneno.core.util.PortableArrayUtils.removeAtIndexInto;

/**
 * Storage for the values of a type, including support for {@link ReadDataProtocol} and {@link WriteDataProtocol}.
 *
 * @param <T> Backing data type for storage
 */
public abstract class Storage<T> implements Serializable {
  private static final long serialVersionUID = 1L;

  /**
   * Optional.empty() represents the type as serializable; i.e. the value can be serialized
   */
  public static final Optional<Type> SERIALIZABLE = Optional.empty();

  public final Value insert(Value value, Value[] indices, Value assignValue, Session session, NullExpansion nullExpansion)
      throws InvalidTypeException {
    if (indices == null) {
      throw new NullPointerException("Cannot insert at null index");
    }
    // A single null index makes insert a no-op, whatever nullExpansion is.
    if (indices.length == 1 && indices[0].isNull()) {
      return value;
    } else if (NullExpansion.EMPTY_LIST.equals(nullExpansion) && value.isNull() && !value.getType().isRecordType()) {
      // With EMPTY_LIST expansion, a null non-record value is replaced by an empty list shaped by
      // the assigned value. Assigning null gives a list of null, assigning a list gives an empty
      // list of that list type, and assigning a scalar gives an empty list of the scalar's type.
      Type type = assignValue.getType();
      if (Type.NULL.equals(type)) {
        type = Type.LIST_OF_NULL;
        value = type.valueOf(new Object[0]);
      } else if (type.isListType()) {
        value = type.valueOf(type.typeOf().newArray(0));
      } else {
        value = type.listOf().valueOf(type.newArray(0));
      }
    } else {
      return doInsert(value, indices, assignValue, session);
    }
    // The insert runs again on the new empty list, so the list's storage performs it, not this
    // storage.
    return value.insert(indices, assignValue, session, nullExpansion);
  }

  protected Value doInsert(Value<T> value, Value[] indices, Value assignValue, Session session) {
    if (0 == indices.length) {
      return value;
    }
    Value currentIndex = indices[0];
    if (currentIndex.isNull()) {
      return value;
    }
    // indices has at least one element here, so temps receives all but the first.
    Value[] temps = new Value[indices.length-1];
    indices = removeAtIndexInto(indices, 0, temps);

    return doInsertAt(value, currentIndex, indices, assignValue, session);
  }

  protected final Value doInsertAt(Value<T> value, Value currentIndex, Value[] indices, Value assignValue, Session session) {
    Object currentIndexStorageValue = currentIndex.getValue();
    Type<T> type = value.getType();

    // A text index goes to the property overload, which throws unless a subclass supports
    // properties.
    if (currentIndexStorageValue instanceof String) {
      return doInsertAt(value, (String)currentIndexStorageValue, indices, assignValue, session);
    }
    try {
      // List indices are cast to a list of integers and scalars to an integer. Any cast failure
      // becomes IllegalArgumentException naming both types.
      currentIndex = currentIndex.getType().isListType() ? Type.LIST_OF_INTEGER.cast(currentIndex, session) : Type.INTEGER.cast(currentIndex, session);
      currentIndexStorageValue = currentIndex.getValue();
    }
    catch (Exception e) {
      throw new IllegalArgumentException("Invalid index: Cannot index type " + currentIndex.getType()
          + " into type " + type);
    }
    ExtractedIndex extractedIndex = ExtractedIndex.extract(currentIndexStorageValue);
    return doInsertAt(value, currentIndex, extractedIndex, indices, assignValue, session);
  }

  protected Value doInsertAt(Value<T> value, String currentIndexString, Value[] indices, Value assignValue, Session session) {
    throw cannotIndexPropertyException(currentIndexString, value.getType());
  }


  protected abstract Value doInsertAt(Value<T> value, Value currentIndex, ExtractedIndex currentIndexStorageValue, Value[] indices, Value assignValue, Session session);

  protected final IllegalArgumentException cannotIndexPropertyException(String stringIndex, Type type) {
    return new IllegalArgumentException("Invalid index: Cannot index property '"
        + stringIndex + "' of type " + Type.STRING + " into type " + type);
  }

  /** @return storage for containers of this storage */
  public abstract StorageArray getArrayStorage();

  /** @return storage for components of this storage */
  public abstract Storage getComponentStorage();

  /** @return numeric class of this storage */
  public NumericClass getNumericClass() {
    return NumericClass.NON;
  }

  /** @return java class for storage */
  public abstract Class<T> getStorageClass();

  /**
   * Streams values of the provided item's descendants.
   * Default implementation assumes there are no descendant values to stream.
   * @param item
   * @return new stream of descendant values
   */
  public Stream<Value> streamDescendantValues(Value<T> item) {
    return Stream.empty();
  }

  /**
   * Version of {@link #hashCode()} that doesn't require a {@link Value}.  Returns {@code 0} for null
   * values.
   *
   * @param type the type of the given object
   * @param vobj storage value
   * @return 0 if type is null or vobj is null-equivalent,
   *  otherwise the hash code of vobj with a type-based adjustment
   */
  public int hash(Type type, T vobj) {
    try {
      if ((type == null) || this.isNull(vobj)) {
        return 0;
      }
      // A type-based adjustment lets equal raw objects under different types hash differently.
      // Example: type hash 5 and value hash 3 give (21 * 3) ^ 5 = 63 ^ 5 = 58.
      return type.hashCode() ^ (21 * vobj.hashCode());
    } catch (Exception e) {
      // Hash failures are reported to the monitor and turned into 0, the same as for null values,
      // so hashing never throws.
      EvaluationEnvironment.getExpressionsMonitor().getIllegalStatesMetricsObserver()
          .observe(IllegalStateMetric.GENERIC_ILLEGAL_STATE, e, "Unexpected error in Storage.hash");
      return 0;
    }
  }

  /** @return true if v is a valid storage instance */
  public abstract boolean isInstance(Object v);

  /** @return new array of storage instances of the given length */
  public abstract T[] newArray(int length);

  /**
   * Reinterprets v as a storage value for <code>expectedType</code>.  A null v stays null, instances of the
   * storage class are returned as they are, and anything else is rejected.
   */
  public T storageValueOf(Type expectedType, Object v) {
    if (v == null) {
      return null;
    } else if (isInstance(v)) {
      // No conversion takes place. Only null or an instance of the storage class gets through.
      return (T)v;
    }
    throw storageValueOfError(expectedType, v);
  }

  /**
   * Either returns reinterpreted value as storage value, or throws an appropriate TypeException to
   * describe why.  When not strict, numbers are passed to {@link #validateNumber(Number)}.
   * @param vobj
   * @return the storage-sanitized version of vobj
   */
  public T validate(Object vobj, boolean strict) {
    if (vobj == null) {
      return null;
    } else if (isInstance(vobj)) {
      return (T)vobj;
    }
    // Non-strict validation gives numbers a second chance through validateNumber, which rejects
    // them by default. Other wrong classes always fail.
    if (!strict && vobj instanceof Number) {
      try {
        return validateNumber((Number) vobj);
      } catch (NullPointerException e) {
        return null;
      }
    }
    throw new TypeException(": Cannot validate type (value in wrong format).  Expected " +
        this.getStorageClass()+  ", but received " + vobj.getClass());
  }

  /** @return blank for given type */
  public T getBlank(Type expectedType) {
    return this.getNull();
  }

  /** @return default value for this type. */
  public T getDefault() {
    return this.getNull();
  }

  /** @return null placeholder storage value */
  public T getNull() {
    return null;
  }


  /**
   * @return null placeholder storage value for old value semantics; same as <code>getNull()</code> by default.
   **/
  public T getDeprecatedNull() {
    return this.getNull();
  }


  /** @return true if the given storage value is null-equivalent */
  public boolean isNull(Object vobj) {
    return vobj == null;
  }

  /**
   * Converts nullStorageValue to the storage value representation of the null for this storage class.
   *
   * @param nullStorageValue - any value for which <code>isNull(nullStorageValue)</code> is true
   * @return storage version of the null value for this storage class; by default nullStorageValue itself
   */
  public T nullOf(T nullStorageValue) {
    return nullStorageValue;
  }

  /**
   * @return true if the type for this storage is an <code>EvaluationErrorType</code>.
   */
  public boolean isEvaluationErrorType() {
    return false;
  }

  /**
   * @return true if the type or storage is for a context reference lvalue
   */
  public boolean isLValueContextReferenceType() {
    return false;
  }

  /** @return true if the type or storage is for an lvalue reaction tree */
  public boolean isLValueReactionTreeType() {
    return false;
  }

  /** @return true if the underlying type or storage is variant */
  public boolean isVariant() {
    return false;
  }

  /** @return true if the underlying type or storage is variant or list of variant */
  public boolean isVariantOrListOfVariant() {
    return false;
  }
  /** @return true if this storage is for a list type. */
  public abstract boolean isList();

  /**
   * @return true if values of this type/storage can be assigned/referenced by field.
   */
  public boolean isFieldAddressable() {
    return false;
  }

  /**
   * This should only be true for records storage.
   * @return <code>true</code> if these are record storage values.
   */
  public boolean isRecord() {
    return false;
  }

  /**
   * Compares two storage values of the same type, using Comparable or arrays of Comparable.
   * @param v an object of the same impl class
   * @param ov an object of the same impl class
   */
  public int compareToStorageValueSameType(Object v, Object ov) {
    if (v == ov) {
      return 0;
    }
    if (v instanceof Comparable) {
      // Null orders before any non-null value. Two nulls are equal through the identity check
      // above.
      return (ov == null) ? 1 : ((Comparable)v).compareTo(ov);
    }
    if (ov instanceof Comparable) {
      return (v == null) ? -1 : -((Comparable)ov).compareTo(v);
    }
    if (v instanceof Comparable[] && ov instanceof Comparable[]) {
      return compare((Comparable[]) v, (Comparable[]) ov);
    }
    else if (v instanceof Comparable[] && ov == null) {
      return 1;
    }
    else if (ov instanceof Comparable[] && v == null) {
      return -1;
    }
    // Values that are neither Comparable nor Comparable arrays cannot be ordered, and mixing one
    // with null also fails here.
    throw new IllegalArgumentException("Cannot compare type " + ov);
  }

  private int compare(Comparable[] s1, Comparable[] s2) {
    // Arrays are ordered by length before contents. Example: {1, 2, 3} against {9} returns 2
    // without comparing elements. Elements must be non-null and comparable to each other.
    int diff = s1.length - s2.length;
    if (diff != 0) {
      return diff;
    }

    for (int i = 0; i < s1.length; i++) {
      int c = s1[i].compareTo(s2[i]);
      if (c != 0) {
        return c;
      }
    }
    return 0;
  }

  /**
   * Case-insensitive comparison of two storage values of the same type; by default the same as
   * {@link #compareToStorageValueSameType(Object, Object)}.
   * @param v an object of the same impl class
   * @param ov an object of the same impl class
   */
  public int compareToStorageValueSameTypeCaseInsensitive(Object v, Object ov) {
    return compareToStorageValueSameType(v,ov);
  }

  /**
   * Structural equality check of two values of the same type.
   * @param obj1 The first object
   * @param obj2 The second object to be compared with the first object
   * @return true if the two objects are the same or structurally equal, false otherwise
   */
  public final boolean equalStructurally(Object obj1, Object obj2) {
    if (obj1 == obj2) return true;
    if (obj1 == null || obj2 == null) return false;
    
    // Identity and nulls are settled above, so checkStructuralEquality always receives two
    // non-null objects.
    return checkStructuralEquality(obj1, obj2);
  }
  
  /**
   * This is intended to be used by concrete classes, not by clients.
   * @param obj1
   * @param obj2
   */
  protected boolean checkStructuralEquality(Object obj1, Object obj2) {
    return obj1.equals(obj2);
  }
  
  /**
   * Version of {@link #hashCode()} that is consistent with {@link #equalStructurally(Object, Object)}.
   * @param type The type of the given object
   * @param vobj The storage value
   * @return 0 if {@code type} is {@code null} or {@code vobj} is null-equivalent,
   *  otherwise computes a hash code of vobj with a type-based adjustment.
   */
  public final int structuralHash(Type type, Object vobj) {
    try {
      if ((type == null) || this.isNull(vobj)) {
        return 0;
      }
      // Subclasses that override checkStructuralEquality must override
      // computeStructuralHashOfValue to match, so structurally equal values get equal hashes.
      return type.hashCode() ^ (21 * computeStructuralHashOfValue(vobj));
    } catch (Exception e) {
      EvaluationEnvironment.getExpressionsMonitor().getIllegalStatesMetricsObserver()
          .observe(IllegalStateMetric.GENERIC_ILLEGAL_STATE, e, "Unexpected error in Storage.structuralHash");
      return 0;
    }
  }
  
  /**
   * This is intended to be used by concrete classes, not by clients.
   * @param vobj
   */
  protected int computeStructuralHashOfValue(Object vobj) {
    return vobj.hashCode();
  }

  /**
   * Exception used when <code>storageValueOf()</code> fails.
   * @param expectedType
   * @param v
   */
  protected IllegalArgumentException storageValueOfError(Type expectedType, Object v) {
    String typeString;
    // fall back to the type id if the type cannot be printed
    try {
      typeString = expectedType.toString();
    } catch (Exception e) {
      typeString = "Type " + expectedType.getTypeId();
    }
    String message = "Invalid class for Value of type " + typeString
        + ": expected "+ this.getStorageClass() + ", received " + v.getClass().getName();
    return new IllegalArgumentException(message);
  }

    /** Throws an exception stating that the number is not a valid value for this storage. */
  protected T validateNumber(Number n) {
    throw new TypeException(": Cannot validate type (value in wrong format).  Expected " +
        this.getStorageClass() + ", but received " + n.getClass());
  }

  /**
   * Converts a primitive array to its boxed equivalent.
   */
  protected static Integer[] intArray(int[] sa) {
    int l = sa.length;
    Integer[] oa = new Integer[l];
    for (int i = 0; i < l; i++) {
      oa[i] = Integer.valueOf(sa[i]);
    }
    return oa;
  }

  /**
   * Converts a primitive array to its boxed equivalent.
   */
  protected static Double[] doubleArray(double[] sa) {
    int l = sa.length;
    Double[] oa = new Double[l];
    for (int i = 0; i < l; i++) {
      oa[i] = Double.valueOf(sa[i]);
    }
    return oa;
  }

  /**
   * Converts a primitive array to its boxed equivalent.
   */
  protected static Long[] longArray(long[] sa) {
    int l = sa.length;
    Long[] oa = new Long[l];
    for (int i = 0; i < l; i++) {
      oa[i] = Long.valueOf(sa[i]);
    }
    return oa;
  }
  /**
   * Converts a primitive array to its boxed equivalent.
   */
  protected static Byte[] byteArray(byte[] sa) {
    int l = sa.length;
    Byte[] oa = new Byte[l];
    for (int i = 0; i < l; i++) {
      oa[i] = Byte.valueOf(sa[i]);
    }
    return oa;
  }

  /**
   * Converts a primitive array to its boxed equivalent.
   */
  protected static Short[] shortArray(short[] sa) {
    int l = sa.length;
    Short[] oa = new Short[l];
    for (int i = 0; i < l; i++) {
      oa[i] = Short.valueOf(sa[i]);
    }
    return oa;
  }

  /**
   * Converts a primitive array to its boxed equivalent.
   */
  protected static Float[] floatArray(float[] sa) {
    int l = sa.length;
    Float[] oa = new Float[l];
    for (int i = 0; i < l; i++) {
      oa[i] = Float.valueOf(sa[i]);
    }
    return oa;
  }

  /**
   * Converts a primitive array to its boxed equivalent.
   */
  protected static Boolean[] booleanArray(boolean[] sa) {
    int l = sa.length;
    Boolean[] oa = new Boolean[l];
    for (int i = 0; i < l; i++) {
      oa[i] = Boolean.valueOf(sa[i]);
    }
    return oa;
  }

  /**
   * Returns an object array for the given array, boxing primitive arrays.
   * @param value the array to convert
   * @return value as type Object[].
   */
  protected Object[] objectArrayOf(Type expectedType, Object value) {
    // Object arrays are returned as the same array. Primitive arrays are boxed into new arrays,
    // and anything else is rejected.
    if (value instanceof Object[]) {
      return (Object[])value;
    }
    if (value instanceof int[]) {
      return intArray((int[])value);
    }
    if (value instanceof double[]) {
      return doubleArray((double[])value);
    }
    if (value instanceof long[]) {
      return longArray((long[])value);
    }
    if (value instanceof byte[]) {
      return byteArray((byte[])value);
    }
    if (value instanceof short[]) {
      return shortArray((short[])value);
    }
    if (value instanceof float[]) {
      return floatArray((float[])value);
    }
    if (value instanceof boolean[]) {
      return booleanArray((boolean[])value);
    }
    throw storageValueOfError(expectedType, value);
  }



  /**
   * @return typed value storage representation of vobj. This should
   * only be called on values of the expected type.
   */
  public abstract Object toTypedValueStorage(Type<T> expectedType, Object vobj);

  /**
   * Returns the storage value corresponding to the typed value storage vobj
   */
  public abstract Object fromTypedValueStorage(Type<T> expectedType, Object vobj);

  /**
   * Converts an element of typed value storage to a storage value.
   * Default implementation delegates to fromTypedValueStorage.
   */
  public Object fromTypedValueStorageElement(Type<T> expectedType, Object value) {
    return fromTypedValueStorage(expectedType, value);
  }

  /**
   * Returns an empty storage array of length <code>length</code>.
   * @param length
   */
  public Object newArrayTypedValueStorage(Type expectedType, int length) {
    return newArray(length);
  }


  /**
   * @param expectedType The type for vobj
   * @param vobj The value to be included as a parameter with its type id.
   * @return array of Object[] <code>{parameter, typeId}</code>
   */
  public Object asParameterTuple(Type expectedType, Object vobj) {
    // The tuple is {parameter form, type id as int}.
    return new Object[]{this.asParameter(expectedType, vobj), expectedType.getTypeId().intValue()};
  }

  /**
   *
   * @param expectedType
   * @param vobj
   * @return the parameter form of vobj; by default vobj itself.
   */
  public Object asParameter(Type expectedType, Object vobj) {
    return vobj;
  }

  /**
   * Default delegates to asParameter.
   * @param expectedType The type of the array
   * @param vobj The storage value, possibly an array
   */
  public Object asParameterElement(Type expectedType, Object vobj) {
    return asParameter(expectedType, vobj);
  }

  /**
   * Returns a storage value equivalent to vobj that shares no mutable internals with it.
   * @param vobj
   * @return deep copy of vobj.
   */
  public abstract T deepCopyOf(T vobj);

  /** @return the length of vobj; 1 by default. */
  public int getLength(T vobj) {
    // By default a scalar behaves as a one-element list, and getElementAt returns the value itself
    // for any index.
    return 1;
  }

  /**
   * @return the <code>index</code>'th element of vobj; by default vobj itself.
   */
  public Object getElementAt(T vobj, int index) {
    return vobj;
  }

  /**
   * @param index the index to take
   * @param vobj the value to take from
   * @return the result of taking <code>index</code> from vobj
   */
  public abstract Object take(int index, Object vobj);

  /**
   * @param vobj the value to delete from
   * @param indices nonnull array of dereference indices to delete at
   * @return vobj with the value at the delete path removed
   */
  public final Value<T> delete(Value<T> vobj, Value[] indices, Session session) {
    if (indices == null) {
      throw new NullPointerException("Cannot delete from null index");
    }
    if (indices.length == 0) {
      throw new IllegalArgumentException("Invalid delete: Cannot delete at given index level.");
    }
    Value currentIndex = indices[0];
    // Only a lone null index is rejected here. A null first index followed by more indices reaches
    // doDelete.
    if (1 == indices.length && currentIndex.isNull()) {
      throw new NullPointerException("Invalid delete: null index.");
    }

    return doDelete(vobj, indices, session);
  }

  /**
   * Dispatches the delete on the kind of the first index.
   * @param vobj
   * @param indices
   * @param session
   */
  protected Value<T> doDelete(Value<T> vobj, Value[] indices, Session session) {
    Value currentIndex = indices[0];
    Object currentIndexStorageValue = currentIndex.getValue();
    Value[] temps = new Value[indices.length-1];
    indices = removeAtIndexInto(indices, 0, temps);

    if (currentIndexStorageValue instanceof String) {
      return doDelete_StringIndex(vobj, (String) currentIndexStorageValue, indices, session);
    } else if (currentIndexStorageValue instanceof String[]) {
      // By default a list-of-text index is not handled as property names. doDelete_StringListIndex
      // casts it as a numerical index.
      List<String> listIndex = Arrays.asList((String[]) currentIndexStorageValue);
      return doDelete_StringListIndex(vobj, listIndex, currentIndex, indices, session);
    } else {
      return doDelete_NumericalIndex(vobj, currentIndex, indices, session);
    }
  }

  protected Value doDelete_NumericalIndex(Value<T> vobj, Value currentIndex, Value[] indices,
                                          Session session) {
    Object currentIndexStorageValue;
    try {
      currentIndex = currentIndex.getType().isListType() ?
              Type.LIST_OF_INTEGER.cast(currentIndex, session) :
              Type.INTEGER.cast(currentIndex, session);
      currentIndexStorageValue = currentIndex.getValue();
    } catch (Exception e) {
      throw new IllegalArgumentException("Invalid index: Cannot index type " + currentIndex.getType()
          + " into type " + vobj.getType());
    }
    ExtractedIndex extractedIndex = ExtractedIndex.extract(currentIndexStorageValue);
    return doDeleteAt(vobj.getType(), vobj.getValue(), currentIndex, extractedIndex, indices, session);
  }

  protected abstract Value doDeleteAt(Type<T> baseType, T vobj, Value currentIndex,
                                   ExtractedIndex currentIndexStorageValue, Value[] indices, Session session);

  protected Value doDelete_StringIndex(Value<T> vobj, String currentIndexStorageValue, Value[] indices, Session session) {
    throw new IllegalArgumentException("Invalid index: Cannot index property '" +
        currentIndexStorageValue + "' of type " + Type.STRING +
        " into type " + vobj.getType());
  }

  protected Value doDelete_StringListIndex(Value<T> vobj, List<String> currentIndexStorageValue, Value currentIndex, Value[] indices, Session session) {
    return doDelete_NumericalIndex(vobj, currentIndex, indices, session);
  }

  /**
   * @param vobj
   * @return vobj as attribute dictionary if it has possible attributes, or <code>null</code> if
   * it cannot have attributes.
   */
  public Dictionary selectAnyAttributeDictionary(Value<T> vobj) {
    return null;
  }

    /**
   * Selects from vobj by the given indices.
   *
   * @param indices list of indices/names to dig by; may have length zero, so check before dereferencing
   * @param defaultValue not null means eat exceptions and return defaultValue instead
   * @param isInsideSysRule true means we can bypass security checks
   */
  public final Value select(Value<T> vobj, SelectIndex[] indices, Value defaultValue,
                      Session session, boolean isInsideSysRule) throws InvalidTypeException {
    try {
      return _select(vobj, indices, defaultValue, session, isInsideSysRule);
    }
    catch(Exception e) {
      // With a default value, every exception from the selection path, including FallbackToDefault
      // and real errors, yields defaultValue. Without one, the original exception propagates.
      if (defaultValue != null) {
        return defaultValue;
      }
      else {
        // This rethrow compiles as a checked InvalidTypeException only because the try body throws
        // nothing else checked. Adding a call with another checked exception would break it.
        throw e;
      }
    }
  }

  private Value _select(Value<T> vobj, SelectIndex[] indices, Value defaultValue,
                          Session session, boolean isInsideSysRule) throws InvalidTypeException {
    if(indices == null) {
      FallbackToDefault.signalIfNotNull(defaultValue);
      throw new NullPointerException("Cannot select from null index");
    }
    if (0 == indices.length) {
      return vobj;
    }
    // A variant-typed first index is unwrapped before dispatch, so doSelect and the subclass hooks
    // never see a variant index.
    if (indices[0].getIndexValue().getType().isVariantOrListOfVariant()) {
      return doSelect_nonBulkVariantIndex(vobj, indices, defaultValue, session, isInsideSysRule);
    }
    return doSelect(vobj, indices, defaultValue, session, isInsideSysRule);

  }

  protected Value doSelect(Value<T> vobj, SelectIndex[] indices, Value defaultValue,
                         Session session, boolean isInsideSysRule) {
    Type<T> type = vobj.getType();
    SelectIndex currentIndex = indices[0];
    SelectIndex[] temps = new SelectIndex[indices.length-1];
    indices = removeAtIndexInto(indices, 0, temps);
    Object objectIndex = currentIndex.getIndexValue().getValue();
    if (objectIndex instanceof String) {
      String stringIndex = (String)objectIndex;
      // A null value is swapped for the type's blank so properties can still be read from a null
      // record-like value. The error is raised only when the blank is also null.
      if (vobj.getValue() == null) {
        // a null value is replaced by the type's blank before selecting a property
        vobj = type.valueOf(type.blankOf());
        if (vobj.getValue() == null) {
            FallbackToDefault.signalIfNotNull(defaultValue);
          throw new IllegalArgumentException("Invalid index: Cannot index property '"
              + stringIndex + "' of type Text into null value of type "
              + type);
        }
      }
      return doSelect_stringIndex(vobj, stringIndex, indices, defaultValue, session, isInsideSysRule);
    }
    // Numeric indices have no blank fallback. Any integer index into a null value fails.
    if (vobj.getValue() == null) {
        FallbackToDefault.signalIfNotNull(defaultValue);
      throw new IllegalArgumentException("Invalid index (" + currentIndex + ") for null value of type " + type);
    }
    // A list index is cast to a list of integers before extraction. A cast that fails or yields
    // null is rejected with an error that names both types.
    if (currentIndex.getIndexValue().getType().isListType()) {
      try {
        objectIndex = Type.LIST_OF_INTEGER.castStorage(currentIndex.getIndexValue(), session);
      } catch (Exception e) {
          FallbackToDefault.signalIfNotNull(defaultValue);
        throw new IllegalArgumentException("Invalid index: Cannot index type " + currentIndex.getIndexValue().getType() + " into type " + vobj.getType());
      }
      if (objectIndex == null) {
          FallbackToDefault.signalIfNotNull(defaultValue);
          throw new NullPointerException("Invalid index: Cannot index using null of list type");
      }
    }
    ExtractedIndex extractedIndex = ExtractedIndex.extract(objectIndex);
    // A scalar index goes to the scalar hook and a list index to the list hook, which receives the
    // integers as a List.
    if (extractedIndex.isScalar()) {
      return doSelect_integerScalarIndex(vobj, extractedIndex.getScalarIndexZeroBased(), indices, defaultValue, session, isInsideSysRule);
    } else {
      return doSelect_integerListIndex(vobj, extractedIndex.getListIndex(), indices, defaultValue, session, isInsideSysRule);
    }
  }

  /**
   * Implemented by subclasses for proper select logic by property name.
   * Note: <code>indices</code> holds the indices remaining after <code>currentIndex</code>.
   * @param vobj
   * @param currentIndex
   * @param indices (represents list of remaining indices to be selected)
   * @param defaultValue
   * @param session
   * @param isInsideSysRule
   */
  protected abstract  Value doSelect_stringIndex(Value<T> vobj, String currentIndex, SelectIndex[] indices,
                                      Value defaultValue, Session session, boolean isInsideSysRule);

  protected abstract Value doSelect_integerScalarIndex(Value<T> vobj, int currentIndex, SelectIndex[] indices,
                                          Value defaultValue, Session session, boolean isInsideSysRule);

  protected  abstract Value doSelect_integerListIndex(Value<T> vobj, List<Integer> currentIndex, SelectIndex[] indices,
                                           Value defaultValue, Session session, boolean isInsideSysRule);

  /*
   * Selects with a variant (or list of variant) first index: the variant index is unwrapped
   * and the selection is run again with the unwrapped index.
   */
  private Value doSelect_nonBulkVariantIndex(Value<T> vobj, SelectIndex[] indices,
                                   Value defaultValue, Session session, boolean isInsideSysRule) throws InvalidTypeException {
    Value currentIndex = indices[0].getIndexValue();
    // The index is unwrapped into a new array with the first element removed. The original indices
    // array is kept so its first element can be passed on.
    SelectIndex[] indicesWithFirstRemoved = PortableArrayUtils.removeAtIndexInto(indices, 0, new SelectIndex[indices.length - 1]);
    if (currentIndex.getType().isListType()) {
      return doSelect_nonBulkVariantIndex_list(vobj, indices[0], defaultValue, indicesWithFirstRemoved, session, isInsideSysRule);
    } else {
      Variant currentIndexVariant = ((Variant) currentIndex.getValue());
      // put the variant back as the first index and select again
      SelectIndex[] indicesWithFirstAsVariant = PortableArrayUtils.appendElementIntoAt(indicesWithFirstRemoved, new SelectIndex(indices[0].getIndexType(), currentIndexVariant), new SelectIndex[indicesWithFirstRemoved.length+1], 0);
      return select(vobj, indicesWithFirstAsVariant, defaultValue, session, isInsideSysRule);
    }
  }

  private Value doSelect_nonBulkVariantIndex_list(Value vobj, SelectIndex currentIndex, Value defaultValue, SelectIndex[] indices, Session session, boolean isInsideSysRule) {
    if (vobj.isNull()) {
      // Selecting any variant list index from a null value yields Type.NULL without looking at the
      // index.
      return Type.NULL.valueOf(null);
    } else {
      Object currentValue = currentIndex.getIndexValue().getValue();
      if (currentIndex.getIndexValue().getType().isNull(currentValue)) {
        FallbackToDefault.signalIfNotNull(defaultValue);
        int arrayLength = vobj.getLength();
        // The reported range is one-based. For a list of length 3 the message reads "1...3"; for
        // an empty list it reads "empty".
        String range = arrayLength > 0 ? "1..." + arrayLength : "empty";
        throw new ArrayIndexOutOfBoundsException("Invalid index null for list: valid range is " + range);
      }
      // An untyped-null or empty list index is dropped, and selection continues with the remaining
      // indices.
      if (currentValue == null || currentIndex.getIndexValue().getLength() == 0) {
        return select(vobj, indices, defaultValue, session, isInsideSysRule);
      } else {
        // First get the condensed type of the variants
        Variant[] array = (Variant[]) currentValue;
        int length = array.length;
        Type[] types = new Type[length];
        for (int i = 0; i < length; i++) {
          Variant item = array[i];
          if (item != null) {
            types[i] = item.getType();
          }
        }
        // Null variants leave a null entry in types, and condenseType receives the array as is.
        Type condensedType = Condense.condenseType(types);
        // If condensing the variant types still yields a variant, the index holds incompatible
        // kinds and cannot be cast to one index type. Example: an Integer mixed with a Text.
        if (condensedType.isVariantOrListOfVariant()) {
          FallbackToDefault.signalIfNotNull(defaultValue);
          throw new ExpressionRuntimeException(ErrorCode.INVALID_VARIANT_INDEX);
        } else if (!condensedType.isListType()) {
          Type listOfCondensedType = condensedType.listOf();
          if (listOfCondensedType == null){
            FallbackToDefault.signalIfNotNull(defaultValue);
            throw new IllegalArgumentException("Cannot use type: " + condensedType + ", no list type");
          }
          currentIndex = new SelectIndex(currentIndex.getIndexType(), listOfCondensedType.cast(currentIndex.getIndexValue(), session));
        } else {
          currentIndex = new SelectIndex(currentIndex.getIndexType(), condensedType.cast(currentIndex.getIndexValue(), session));
        }
        // insert at index 0 because we want indices AFTER currentIndex to be selected after this one
        indices = PortableArrayUtils.appendElementIntoAt(indices, currentIndex, new SelectIndex[indices.length+1], 0);
        return select(vobj, indices, defaultValue, session, isInsideSysRule);
      }
    }
  }

  final Value doSelect_fromSpecialProperties(Value<T> vobj, String currentIndex, SelectIndex[] indices,
                                        Value defaultValue, Session session, boolean isInsideSysRule) {
    // An empty name skips both lookups and ends in the error below.
    if (currentIndex.length() > 0) {
      Type<T> type = vobj.getType();
      ImmutableDictionary typeProperties = type.getTypeProperties();
      // Type properties are checked before system properties, so a type property whose name starts
      // with an underscore hides the system property with that name.
      if (typeProperties.containsKey(currentIndex)) {
        Value typePropertyValue = typeProperties.getValue(currentIndex);
        return typePropertyValue.select(indices, defaultValue, session, isInsideSysRule);
      } else if (currentIndex.charAt(0) == '_') {
        return selectSystemProperty(currentIndex, vobj, indices, defaultValue, session, isInsideSysRule);
      }
    }
    FallbackToDefault.signalIfNotNull(defaultValue);
    throw new IllegalArgumentException("Invalid index: Cannot index property '"
        + currentIndex + "' of type " + Type.STRING + " into type " + vobj.getType());
  }

  /**
   * Selects a reserved system property (names starting with <code>_</code>) of vobj.
   *
   * @param name the system property
   * @param vobj the object whose system property we want
   * @param remainingIndices references into that sys property
   * @param defaultValue may be {@code null} or an alternative if there is none
   */
  protected Value selectSystemProperty(String name, Value<T> vobj, SelectIndex[] remainingIndices,
                                       Value defaultValue, Session session, boolean isInsideSysRule) throws InvalidTypeException {
    // Names are lowercased, so "_TYPE" and "_type" select the same property.
    name = name.toLowerCase();
    Type<T> type = vobj.getType();
    if ("_type".equals(name)) {
      // Each system property becomes a value, and the remaining indices are applied to it.
      // Example: "_tprops" followed by index 1 gives the first property name.
      return Type.INTEGER.valueOf(Integer.valueOf(type.getTypeId().intValue())).select(remainingIndices,  defaultValue, session, isInsideSysRule);
    } else if ("_tprops".equals(name)) {
      PropertyDescriptorValue[] tprops = type.getDatatype().getTypeProperties();
      String[] tpropsNames = new String[tprops.length];
      for (int i = 0; i < tprops.length; i++) {
        tpropsNames[i] = tprops[i].getName();
      }
      Value value = Type.LIST_OF_STRING.valueOf(tpropsNames);
      return value.select(remainingIndices,  defaultValue, session, isInsideSysRule);
    } else if ("_tpropstype".equals(name)) {
      PropertyDescriptorValue[] tprops = type.getDatatype().getTypeProperties();
      Integer[] tpropsTypes = new Integer[tprops.length];
      for (int i = 0; i < tprops.length; i++) {
        tpropsTypes[i] = tprops[i].getType().getTypeId().intValue();
      }
      Value value = Type.LIST_OF_INTEGER.valueOf(tpropsTypes);
      return value.select(remainingIndices,  defaultValue, session, isInsideSysRule);
    } else if ("_iprops".equals(name)) {
      PropertyDescriptor[] iprops = type.getDatatype().getInstanceProperties();
      String[] ipropsNames = new String[iprops.length];
      for (int i = 0; i < iprops.length; i++) {
        ipropsNames[i] = iprops[i].getName();
      }
      Value value = Type.LIST_OF_STRING.valueOf(ipropsNames);
      return value.select(remainingIndices,  defaultValue, session, isInsideSysRule);
    } else if ("_ipropstype".equals(name)) {
      PropertyDescriptor[] iprops = type.getDatatype().getInstanceProperties();
      Integer[] ipropsTypes;
      if (iprops != null) {
        ipropsTypes = new Integer[iprops.length];
        for (int i = 0; i < iprops.length; i++) {
          ipropsTypes[i] = iprops[i].getType().getTypeId().intValue();
        }
      }
      else {
        ipropsTypes = new Integer[0];
      }
      Value value = Type.LIST_OF_INTEGER.valueOf(ipropsTypes);
      return value.select(remainingIndices,  defaultValue, session, isInsideSysRule);
    } else if ("_props".equals(name)) {
      PropertyDescriptorValue[] tprops = type.getDatatype().getTypeProperties();
      PropertyDescriptor[] iprops = type.getDatatype().getInstanceProperties();
      // Type properties come first, then instance properties, so their positions match
      // "_propstype".
      PropertyDescriptor[] temp = new PropertyDescriptor[tprops.length + iprops.length];
      System.arraycopy(tprops, 0, temp, 0, tprops.length);
      System.arraycopy(iprops, 0, temp, tprops.length, iprops.length);
      iprops = temp;
      String[] ipropsNames = new String[iprops.length];
      for (int i = 0; i < iprops.length; i++) {
        ipropsNames[i] = iprops[i].getName();
      }
      Value value = Type.LIST_OF_STRING.valueOf(ipropsNames);
      return value.select(remainingIndices, defaultValue, session, isInsideSysRule);
    } else if ("_propstype".equals(name)) {
      PropertyDescriptorValue[] tprops = type.getDatatype().getTypeProperties();
      PropertyDescriptor[] iprops = type.getDatatype().getInstanceProperties();
      PropertyDescriptor[] temp = new PropertyDescriptor[tprops.length + iprops.length];
      System.arraycopy(tprops, 0, temp, 0, tprops.length);
      System.arraycopy(iprops, 0, temp, tprops.length, iprops.length);
      iprops = temp;
      Integer[] ipropsTypes = new Integer[iprops.length];
      for (int i = 0; i < iprops.length; i++) {
        ipropsTypes[i] = iprops[i].getType().getTypeId().intValue();
      }
      Value value = Type.LIST_OF_INTEGER.valueOf(ipropsTypes);
      return value.select(remainingIndices, defaultValue, session, isInsideSysRule);
    } else if ("_typename".equals(name)) {
      return Type.STRING.valueOf(type.getTypeName())
          .select(remainingIndices, defaultValue, session, isInsideSysRule);
    } else if ("_typedescription".equals(name)) {
      return Type.STRING.valueOf(type.getDescription())
          .select(remainingIndices, defaultValue, session, isInsideSysRule);
    } else if ("_mask".equals(name)) {
      return Type.STRING.valueOf(type.getDatatype().getMask())
          .select(remainingIndices, defaultValue, session, isInsideSysRule);
    } else if ("_foundation".equals(name)) {
      return Type.INTEGER.valueOf(Integer.valueOf(type.getFoundation().getTypeId().intValue()))
          .select(remainingIndices, defaultValue, session, isInsideSysRule);
    } else if ("_base".equals(name)) {
      return Type.INTEGER.valueOf(Integer.valueOf(type.getBase().getTypeId().intValue()))
          .select(remainingIndices, defaultValue, session, isInsideSysRule);
    } else if ("_default".equals(name)) {
      return type.getDefault()
          .select(remainingIndices, defaultValue, session, isInsideSysRule);
    } else if ("_null".equals(name)) {
      return type.valueOf(null)
          .select(remainingIndices, defaultValue, session, isInsideSysRule);
      // ***BEGIN KEY VALUE***
    } else if ("_length".equals(name)) {
      // For lists, the result is the element count, or 0 for a null array. For text, it is the
      // character count. Any other scalar gives 0.
      int i = 0;
      if (type.isListType()) {
        Object arr = vobj.getValue();
              // null for void lists
              if (arr != null) {
                i = vobj.getLength();
              }
      } else {
        Object v = vobj.getValue();
        if (v instanceof String) {
          i = ((String)v).length();
        } else {
          i = 0;
        }
      }
      return Type.INTEGER.valueOf(Integer.valueOf(i)).select(remainingIndices, defaultValue, session, isInsideSysRule);
    } else if ("_ktype".equals(name)){
      // The kind code is 1, 2 or 3 for Integer, Double or String, negated for arrays of those, and
      // 0 for anything else, including null.
      int ktype = 0;
      Object v = vobj.getValue();
      if (v instanceof Integer) ktype = 1;
      else if (v instanceof Integer[]) ktype = -1;
      else if (v instanceof Double) ktype = 2;
      else if (v instanceof Double[]) ktype = -2;
      else if (v instanceof String) ktype = 3;
      else if (v instanceof String[]) ktype = -3;
      return Type.INTEGER.valueOf(Integer.valueOf(ktype)).select(remainingIndices, defaultValue, session, isInsideSysRule);

    } else if ("_kstring".equals(name)) {
      return Type.STRING.valueOf(vobj.toString(session))
        .select(remainingIndices, defaultValue, session, isInsideSysRule);
      // ***END KEY VALUE***
    } else {
        FallbackToDefault.signalIfNotNull(defaultValue);
        throw new IllegalArgumentException(
              "Invalid index: Cannot index reserved system property '"
                    + name + "'.");
    }
  }

  /**
   * @return approximate memory weight (bytes) of a single physical instance of this storage value.
   */
  public abstract long getMemoryWeight(T v);

  /**
   * @param memoryWeights the storage values to weigh
   * @return sum of the memory weights of the elements
   */
  public long getMemoryWeightOfArray(T[] memoryWeights) {
    long mw = 0;
    for (T m: memoryWeights) {
      mw += getMemoryWeight(m);
    }
    return mw;
  }

  public boolean containsOnlyLambdas(T vobj) {
    return false;
  }

  /** @return double value as appropriate */
  public double doubleValue(T vobj, Type<T> type) {
    try {
      Double doubleValue = TypeCast.cast(Type.DOUBLE, type, vobj, DefaultSession.getDefaultSession());
      // A cast that yields null gives NaN, not an exception. A failed cast surfaces as
      // ClassCastException.
      return doubleValue != null ? doubleValue.doubleValue() : Double.NaN;
    }
    catch(InvalidTypeException e) { throw new ClassCastException(e.toString()); }
  }

  /** @return integer value as appropriate */
  public int intValue(T vobj, Type<T> type) {
    try {
      Integer ivalue = TypeCast.cast(Type.INTEGER, type, vobj, DefaultSession.getDefaultSession());
      // Integer.MIN_VALUE marks a value that casts to null.
      return ivalue != null ? ivalue.intValue() : Integer.MIN_VALUE;
    }
    catch(InvalidTypeException e) { throw new ClassCastException(e.toString()); }
  }

  /** @return long value, taken from the integer value */
  public long longValue(T vobj, Type<T> type) {
    // The value is widened from the int result, so a value that casts to null gives
    // Integer.MIN_VALUE here, not Long.MIN_VALUE.
    return (long) intValue(vobj, type);
  }

  /** @return boolean value as appropriate */
  public boolean booleanValue(T vobj, Type<T> type) {
    int ivalue;
    try {
      Integer boolValue = TypeCast.cast(Type.BOOLEAN, type, vobj, DefaultSession.getDefaultSession());
      if (boolValue == null) {
        return false;
      }
      ivalue = boolValue.intValue();
      // Null, the Integer.MIN_VALUE marker and cast failures all read as false. Any other nonzero
      // integer is true.
      if (ivalue == Integer.MIN_VALUE)
        return false;
    }
    catch(InvalidTypeException | TypeCastException e) {
      return false;
    }
    return ivalue != 0;
  }


  /**
   * If there is a type in v that is not serializable, an Optional-wrapped such type is returned.
   * @param v
   * @param t
   * @return The non serializable type if any or {@link #SERIALIZABLE} if all types are serializable
   */
  public Optional<Type> getNonSerializableType(T v, Type<T> t) {
    return SERIALIZABLE;
  }

  /** Like getNonSerializableType, but for externalization */
  public Optional<Type> getNonExternalizableType(T v, Type<T> t) {
    return Optional.empty();
  }

  /** Like getNonSerializableType, but for plugins */
  public Optional<Type> getNonPluginType(T v, Type<T> requiredType) {
    return Optional.empty();
  }

  public boolean isComposablySerialized() {
    return false;
  }

  public void serializeContents(ValueSerializer lvs, Value value) throws ValueSerializer.SerializationException {
    throw new UnsupportedOperationException("serializeContents not supported for " + this.getClass());
  }

  @SuppressWarnings("unused")
  public T deserializeContents(ValueDeserializer vds, Type<T> type) throws ValueDeserializer.DeserializationException {
    throw new UnsupportedOperationException("deserialize not supported for " + this.getClass());
  }

  /**
   * Return true if this storage type always treats its values as immutable.
   */
  public boolean isImmutable() {
    return false;
  }

  public void toJson(JsonContext c, Writer out, T v, Type type) throws IOException {
    if (v == null) {
      out.write("null");
    }
    else {
      // The JSON form is an object with one key taken from getKipc, holding the externalized
      // string written as is. fromJson expects exactly this shape, so the two must change
      // together.
      out.write("{\"" + c.getJsonConstants().getKipc() + "\":\"");
      String s = Externalize.externalize(type.valueOf(v));
      out.write(s);
      out.write("\"}");
    }
  }

  final void toJsonVariantValue(boolean commaFirst, JsonContext c, Writer out, T v, Type<T> vtype) throws IOException {
    JsonConstants consts = c.getJsonConstants();
    // With no override, the type is written in the ID_XSD_QNAME_LOCAL form.
    TypeJsonEnum jsonEnum = c.getTypeJsonEnumOverride().orElse(TypeJsonEnum.ID_XSD_QNAME_LOCAL);
    jsonEnum.toJson(out, vtype);

    // The type is always written, but the value key and value only when v is non-null. commaFirst
    // tells whether a separator must follow the type output.
    if (v != null) {
      if (commaFirst) {
        out.write(',');
      }
      out.write('"');
      out.write(vtype.getStorage().getJsonValueKey(consts));
      out.write("\":");
      vtype.getStorage().toJson(c, out, v, vtype);
    }

  }

  /** This is a hook for depth-aware storage types.
   * The top-level behavior should just be toJson for depth-unaware storage types. **/
  public void toJsonTopLevel(JsonContext c, Writer out, T v, Type t) throws IOException {
    toJson(c.getTopLevelContext(), out, v, t);
  }

  /**
   * This is a hook for array-depth aware storage types.
   **/
  public void toJsonArrayElement(JsonContext c, Writer out, T v, Type t) throws IOException {
    // just treat arrays as transparent
    toJson(c, out, v, t);
  }

  /**
   * Writes a field element; by default the same as toJson.
   */
  public void toJsonFieldElement(boolean shortcircuitCommonVariants, JsonContext c, Writer out, T v, Type t, boolean omitNullElements) throws IOException {
    toJson(c, out, v, t);
  }

  /**
   * Collects v into values if t matches targetType.
   *
   * @param v  The storage object to traverse
   * @param t  The type of the storage object
   * @param values target collection for collected values if t matches
   * @param targetType the candidate type to match
   */
  @SuppressWarnings("unchecked")
  public void gatherValuesOf(T v, Type t, Set values, Type targetType) {
    if (v == null)
      return;
    // Only an exact type match is collected, and null values are never added.
    if (targetType.equals(t)) {
      values.add(v);
    }
  }

  /**
   * Replaces UUIDs in the storage object with their corresponding usernames.
   *
   * @param v  The storage object to traverse
   * @param t  The type of the storage object
   * @param uuidToUsernameMapper The mapping of UUIDs -> usernames used to perform the conversion
   * @return The storage object after replacing any UUIDs with their corresponding username
   */
  public T usernameUuidTransformation(T v, Type t, UserUuidTransformer uuidToUsernameMapper) {
    // Default implementation of this method does nothing
    return v;
  }

  // for defining toJson across bean types
  public String getJsonValueKey(JsonConstants consts) {
    return consts.getValueKey();
  }

  // for defining toJson across bean types
  public T fromJson(Type t, JsonReader in) throws IOException {
    Object token = in.next();

    // A missing token and a JSON null both read as a null storage value.
    if (token == null || JsonReader.NULL.equals(token)) {
      return null;
    }
    else if (!JsonReader.OPEN_BRACE.equals(token)) {
      throw JsonRuntimeException.receivedButExpected(token, JsonReader.OPEN_BRACE);
    }

    // The key, colon, string and closing brace must follow in this order. Any other token is
    // rejected by the expect calls.
    in.expectString(in.getJsonConstants().getKipc());
    in.expectKeyword(JsonReader.COLON);
    String n = in.nextString();
    in.expectKeyword(JsonReader.CLOSE_BRACE);

    if (n == null) {
      return null;
    }
    else {
      Value v = Internalize.internalize(n);
      return (T) v.getValue();
    }

  }

    /**
     * A control-flow signal, not an error. It is thrown only when a default value was supplied,
     * and the catch in select turns any exception into that default. Throwing it early skips
     * building error messages that would be discarded.
     */
    protected static class FallbackToDefault extends RuntimeException {
        /**
         * One shared instance is thrown every time. It has no message, cause or stack trace, so
         * reuse loses nothing.
         */
        private static final FallbackToDefault fallbackToDefault = new FallbackToDefault();

        static void signalIfNotNull(Object return_default) {
            if (return_default != null) {
                signal();
            }
        }

        /**
         * Throws the shared fallback signal. Does no check for null.
         */
        static void signal() {
            throw fallbackToDefault;
        }


        /**
         * The shared signal instance carries no stack trace.
         * @return this
         */
        public synchronized Throwable fillInStackTrace() {
            // Returning this without recording a trace keeps each throw cheap, since the trace
            // would never be read.
            return this;
        }
    }

  /**
   * @param value the incoming value to be updated.
   * @param idx The indexes into value to be updated
   * @param assignValue The value to assign into the index list
   * @param updateMode The update mode
   * @param session The session in which we are storing things
   * @return The updated representation of value.
   */
  public final Value update(Value<T> value, Value[] idx, Value assignValue, UpdateMode updateMode, Session session) throws InvalidTypeException {
    if (idx == null) {
      throw new NullPointerException("Cannot update at null index");
    }
    Type type = value.getType();
    // A value with no type updates to a null value, whatever the indices or the assigned value.
    if (type == null) {
      return Type.NULL.valueOf(null);
    }
    else if ((idx.length <= 0 && !updateMode.shouldPreserveVariants()) || !value.isNull() || type.isFieldAddressable()) {
      // This reaches doUpdate directly when the value is non-null, the type is field addressable,
      // or there are no indices and variants need not be preserved. Otherwise a null value is
      // first replaced by an empty list below, and the update runs again on that list.
      return doUpdate(value, idx, assignValue, updateMode, session);
    }
    else if (type.isListType()) {
      // A null list becomes an empty array of its element type, so the list storage can grow it at
      // the given index.
      value = type.valueOf(type.typeOf().newArray(0));
    }
    else {
      // A null scalar is promoted to an empty list of its own type, so assigning by integer index
      // creates a list.
      Type listOfOuter = type.listOf();
      value = listOfOuter.valueOf(type.newArray(0));
    }
    return value.update(idx, assignValue, updateMode, session);
  }

  protected Value doUpdate(Value<T> value, Value[] idx, Value assignValue, UpdateMode updateMode,
                           Session session) throws InvalidTypeException {
    // With no indices left, the assigned value replaces the current value completely.
    if (0 == idx.length)
      return assignValue;

    // The index is unwrapped before the null check, so a variant holding null counts as a null
    // index.
    Value currentIndex = devariantIndex(idx[0], session);

    if (currentIndex.isNull()) {
        // A null index is handed to getValueIfIndexInvalid, which leaves the value unchanged when
        // it is the last index.
        return getValueIfIndexInvalid(value, idx, assignValue);
    }

    Value[] temps = new Value[idx.length-1];
    idx = removeAtIndexInto(idx, 0, temps);

    return doUpdateAt(value, currentIndex, idx, assignValue, updateMode, session);
  }

  protected final Value doUpdateAt(Value<T> value, Value currentIndex, Value[] idx, Value assignValue, UpdateMode updateMode, Session session) {
    Object currentIndexStorageValue = currentIndex.getValue();
    if (currentIndexStorageValue instanceof String) {
      return doUpdate_StringIndex(value, (String) currentIndexStorageValue, idx,
          assignValue, updateMode, session);
    } else if (currentIndexStorageValue instanceof String[]) {
      String[] listIndex = (String[]) currentIndex.getValue();
      return doUpdate_StringListIndex(value,
          listIndex,
          idx, assignValue, updateMode, session);
    } else if (currentIndexStorageValue instanceof Number || currentIndexStorageValue instanceof Number[]) {
      return updateNumberIndex(value, currentIndexStorageValue, idx, assignValue, updateMode, session);
    } else {
      // Index kinds other than text or numbers end here. A scalar value is cast to its list type
      // and the update repeats on the list. A list value is rejected, since casting would not
      // change it.
      return updateOnFormedList(value, idx, assignValue, updateMode, session);
    }
  }

  /**
   * Updates value at a property name index.
   * @param value
   * @param currentIndex
   * @param idx
   * @param assignValue
   */
  protected abstract Value doUpdate_StringIndex(Value<T> value, String currentIndex, Value[] idx, Value assignValue, UpdateMode updateMode, Session session) throws InvalidTypeException;

  protected Value doUpdate_StringListIndex(Value<T> value, String[] currentIndex, Value[] idx, Value assignValue, UpdateMode updateMode, Session session) {
    throw new IllegalArgumentException("Invalid index: cannot index multiple indices of type " + Type.LIST_OF_STRING
        + " into type " + value.getType());
  }


  /**
   * Handles a null index: with a single index the value is returned unchanged, otherwise it is an error.
   * @param value
   * @param idx
   * @param assignValue
   */
  protected Value getValueIfIndexInvalid(Value value, Value[] idx, Value assignValue) {
    if (idx.length == 1) {
      // e.g. a; a[1] = 2; leaves a unchanged when the index is null
      return value;
    }
    else {
      throw new IllegalArgumentException("Cannot use more indexes than levels of value (" +
          (idx.length) + " index level(s) too many)");
    }
  }

  /**
   * Unwraps variant indexes so that the returned index is never a variant.
   *
   * @param index
   * @param session
   */
  protected final static Value devariantIndex(Value index,
                                              Session session) {
    Object cv = index.getValue();

    // Nested variants are peeled until a non-variant appears, and the Value is rebuilt with the
    // innermost variant's type. Example: a variant holding a variant holding Integer 3 becomes
    // Integer 3.
    while (cv instanceof Variant) {
      Variant ivp = (Variant) cv;
      cv = ivp.getValue();
      if (!(cv instanceof Variant)) {
        index = ivp.getType().valueOf(cv);
        break;
      }
    }
    // Every index, unwrapped or not, is converted through external(session) before use.
    return index.external(session);
  }

  /**
   * Casts a non-list value to its list type and updates the list.
   * @param v
   * @param idx The rest of the indexes to update
   * @param assignValue The value we are trying to assign
   * @param session The session (user context) we are updating with
   * @return the new representation of the value after updating
   */
  protected final Value updateOnFormedList(Value v, Value[] idx, Value assignValue, UpdateMode updateMode, Session session) {
    Type t = v.getType();
    if (t.isListType()) {
      throw new IllegalArgumentException("Invalid index: Cannot update integer index from type " + t);
    }
    else {
        Type listOf = t.listOf();
        Value castSemiColonValue = listOf.cast(v, session);
      return castSemiColonValue.update(idx, assignValue, updateMode, session);
    }
  }

  /**
   * Determines if indexValue represents a scalar (integer) or number list and updates at it.
   * @param newValue The value to be updated.
   * @param indexValue The value of the current index
   * @param idx The remaining indexes
   * @param assignValue The value to be assigned into this index
   * @param session the user context to be used for any call backs
   * @return the new representation of the update at this index value
   */
  protected final Value updateNumberIndex(Value newValue, Object indexValue, Value[] idx,
                                          Value assignValue, UpdateMode updateMode, Session session) throws InvalidTypeException {
    ExtractedIndex extractedIndex = ExtractedIndex.extract(indexValue);
    return updateIntegerIndex(newValue, extractedIndex, idx, assignValue, updateMode, session);
  }

  /**
   * Delegates support for update on current value to doUpdate_integerScalarIndex and/or doUpdate_integerListIndex
   */
  private Value updateIntegerIndex(Value newValue, ExtractedIndex indexValue,
                                   Value[] idx, Value assignValue, UpdateMode updateMode, Session session)
      throws InvalidTypeException {
    if (indexValue.isScalar()) {
      return doUpdate_integerScalarIndex(newValue, indexValue, idx, assignValue, updateMode, session);
    }
    else {
      // List indices are converted to Integer[] because the list hook takes an array, not the List
      // from ExtractedIndex.
      Integer[] listIndex = indexValue.getListIndex().toArray(new Integer[0]);
      return doUpdate_integerListIndex(newValue, listIndex, idx, assignValue, updateMode, session);
    }
  }

  protected abstract Value doUpdate_integerListIndex(Value value, Integer[] currentIndexStorageValue, Value[] idx, Value assignValue, UpdateMode updateMode, Session session);

  protected abstract Value doUpdate_integerScalarIndex(Value value, ExtractedIndex currentIndexStorageValue, Value[] idx, Value assignValue, UpdateMode updateMode, Session session);


  /** Writes a byte representation of the given value to out. */
  public abstract void writeBytesOfValue(ByteProcessingOutputStream out, Type<T> type, T vobj);

  /**
   * For types with default values, the default value should not be physically persisted in the data protocol.
   * This method provides default-awareness for all persisted elements of a container.
   * @see ReadDataProtocol
   * @param type
   * @param vobj
   */
  protected boolean isDefaultValue(Type<T> type, T vobj) {
    // Objects.equals makes a null value match a null default.
    return Objects.equals(vobj, type.getDefault().getValue());
  }

  /**
   * Take the write operator specified, and write the value to the given key using that operator.
   * If the value is the default value for the type, the element will be deleted as a special case when operator == "=" and
   * there are no Requested Indices.
   *
   * @param writeDataProtocol
   * @param keyPrefs
   * @param key
   * @param type
   * @param castTo
   * @param vobj
   * @param assignmentAttrs
   * @param containedStatus
   * @param operator
   * @param session
   */
  protected void upsertSparseElement(WriteDataProtocol writeDataProtocol, KeyPrefs keyPrefs, DataProtocolKey key, Type<T> type, Type castTo, T vobj,
                                     AnnotationList assignmentAttrs, KeyStatus containedStatus, Lex.Token operator, Session session) {

    // A default value assigned to a whole key, with no requested indices, is never stored. An
    // existing entry is deleted instead, so a later read falls back to the default. Key status is
    // resolved only in this branch, because the delete is needed only when something is already
    // stored.
    if (isDefaultValue(type, vobj) && operator == Lex.Token.ASSIGN && !key.hasRequestedIndices()) {
      // the default value is not persisted on key assignments; however, if the value exists at the key
      // it must be explicitly removed from the data protocol.

      containedStatus = resolveKeyStatus(writeDataProtocol, key, containedStatus);

      if (containedStatus.isContained()) {
        // Deletion goes through the storage of castTo, not of this storage.
        Storage storage = castTo.getStorage();
        storage.deletePiecemeal(writeDataProtocol, keyPrefs, key, type);
      }
    } else {
      upsertPiecemeal(writeDataProtocol, keyPrefs, key, type, castTo,
          vobj, assignmentAttrs, containedStatus, operator, session);
    }
  }

  protected void upsertSparseElement(WriteDataProtocol writeDataProtocol, KeyPrefs keyPrefs, DataProtocolKey key,
                                    Type<T> type, Type castTo, T vobj, AnnotationList assignmentAttrs,
                                    Lex.Token operator, Session session) {

    // ASSIGN may create or overwrite, so the key status starts UNKNOWN and is looked up only if
    // needed. Every other operator is handed CONTAINED, which resolveKeyStatus passes through
    // without a lookup.
    if(operator == Lex.Token.ASSIGN){
      upsertSparseElement(writeDataProtocol, keyPrefs, key, type, castTo,
        vobj, assignmentAttrs, KeyStatus.UNKNOWN, operator, session);
    }
    else{
        upsertSparseElement(writeDataProtocol, keyPrefs, key, type, castTo,
          vobj, assignmentAttrs, KeyStatus.CONTAINED, operator, session);
    }

  }



  /**
   * Reads the value at the key, or the type's default value when nothing is stored there.
   *
   * @param readDataProtocol
   * @param keyPrefs
   * @param key
   * @param type
   * @return selected value, if found, else the type's default value
   */
  protected Value<T> selectSparseElement(ReadDataProtocol readDataProtocol, KeyPrefs keyPrefs, DataProtocolKey key,
                                         Type<T> type, Session session, KeyStatus containedStatus) {

    // A missing key reads as the type's default value, matching upsertSparseElement, which does
    // not store defaults. containedStatus is not used here.
    return type.valueOf(readDataProtocol.select(key, type).openOrElse(type.getDefault().getValue()));
  }

  /**
   * @see #selectSparseElement(ReadDataProtocol, KeyPrefs, DataProtocolKey, Type, Session, KeyStatus)
   */
  protected Value<T> selectSparseElement(ReadDataProtocol readDataProtocol, KeyPrefs keyPrefs,
                                         DataProtocolKey key, Type<T> type, Session session) {
    return selectSparseElement(readDataProtocol, keyPrefs, key, type, session, KeyStatus.UNKNOWN);
  }

  /**
   * Delete the key if it exists; do not do anything if it does not exist
   *
   * @param writeDataProtocol
   * @param keyPrefs
   * @param key
   * @param type
   */
  protected void deleteSparseElement(WriteDataProtocol writeDataProtocol, KeyPrefs keyPrefs, DataProtocolKey key, Type<T> type) {
    deleteSparseElements(writeDataProtocol, keyPrefs, new DataProtocolKey[] {key}, type);
  }

  protected void deleteSparseElements(WriteDataProtocol writeDataProtocol, KeyPrefs keyPrefs, DataProtocolKey[] keys, Type<T> type) {

    // only keys that are present are deleted
    KeyStatus[] keyStatuses = resolveKeyStatus(writeDataProtocol, keys, KeyStatus.UNKNOWN);

    // Statuses for all keys come from a single batched lookup, and only keys found present are
    // deleted.
    for(int i = 0; i < keys.length; i++) {
      if (keyStatuses[i].isContained()) {
        Storage storage = type.getStorage();
        storage.deletePiecemeal(writeDataProtocol, keyPrefs, keys[i], type);
      }
    }
  }

  protected KeyStatus[] resolveKeyStatus(ReadDataProtocol readDataProtocol, DataProtocolKey[] keys, KeyStatus[] containedStatuses) {
    List<DataProtocolKey> unknownKeys = new ArrayList<>();
    List<Integer> unknownIndices = new ArrayList<>();
    // Statuses already known (NEW or CONTAINED) are copied unchanged. Only UNKNOWN entries are
    // resolved, and all of them go in one batched containsKeys call.
    KeyStatus[] resolvedStatuses = Arrays.copyOf(containedStatuses, containedStatuses.length);

    for (int i = 0; i < containedStatuses.length; i++) {
      if (containedStatuses[i].isUnknown()) {
        // Requested indices are stripped so the existence check is against the stored element
        // itself, not a position inside it.
        DataProtocolKey baseKey = keys[i].removeAllRequestedIndex();
        unknownKeys.add(baseKey);
        // A key that already carries a synthetic part gets a null placeholder instead of a
        // sibling, so the two-per-key layout used when reading results back is kept.
        unknownKeys.add(keys[i].hasSynthetic() ? null : baseKey.appendSynthetic("n"));
        unknownIndices.add(i);
      }
    }

    // When nothing is UNKNOWN the data protocol is never queried.
    if (!unknownIndices.isEmpty()) {
      boolean[] checkedKeyResults = readDataProtocol.containsKeys(unknownKeys.toArray(new DataProtocolKey[0]));
      int length = unknownIndices.size();

      for (int i = 0; i < length; i++) {
        // Each UNKNOWN key owns two slots in the containsKeys result: 2*i for the base key and 2*i
        // + 1 for its synthetic "n" sibling. The key counts as CONTAINED if either slot is true.
        // Example: UNKNOWN statuses at positions 0 and 2 query four keys; position 0 reads slots 0
        // and 1, and position 2 reads slots 2 and 3.
        resolvedStatuses[unknownIndices.get(i)] = !(checkedKeyResults[2*i] || checkedKeyResults[2*i + 1]) ? KeyStatus.NEW : KeyStatus.CONTAINED;
      }
    }

    return resolvedStatuses;
  }

  protected KeyStatus[] resolveKeyStatus(ReadDataProtocol readDataProtocol, DataProtocolKey[] keys, KeyStatus containedStatus) {
    KeyStatus[] containedStatuses = new KeyStatus[keys.length];
    Arrays.fill(containedStatuses, containedStatus);

    return resolveKeyStatus(readDataProtocol, keys, containedStatuses);
  }

  protected KeyStatus resolveKeyStatus(ReadDataProtocol readDataProtocol, DataProtocolKey key, KeyStatus containedStatus) {
    return resolveKeyStatus(readDataProtocol, new DataProtocolKey[] {key}, containedStatus)[0];
  }

  /**
   * Take the write operator specified, and write the value to the given key using that operator.
   *
   * @param writeDataProtocol
   * @param keyPrefs
   * @param key
   * @param type
   * @param vobj
   * @param containedStatus
   * @param operator
   */
  public <P> void upsertPiecemeal(WriteDataProtocol writeDataProtocol, KeyPrefs keyPrefs, DataProtocolKey key, Type<P> type, Type castTo,
                                  P vobj, AnnotationList assignmentAttrs, KeyStatus containedStatus, Lex.Token operator, Session session) {

    // Non-assign operators combine with an existing value, so the key must resolve to CONTAINED. A
    // NEW key fails here instead of being created.
    if (operator != Lex.Token.ASSIGN) {
      KeyStatus resolvedStatus = resolveKeyStatus(writeDataProtocol, key, containedStatus);
      if (resolvedStatus == KeyStatus.CONTAINED) {
        writeDataProtocol.update(key, keyPrefs, type, castTo, vobj, assignmentAttrs, operator, session);
      } else {
        throw new DataProtocolRuntimeException("Invalid operation, [" + key + "] requires existing value to operate on");
      }
    } else if (type.equals(castTo)) {
      // no key status needed when no cast is required
      writeDataProtocol.upsert(key, type, vobj, assignmentAttrs);
    } else {
      KeyStatus resolvedStatus = resolveKeyStatus(writeDataProtocol, key, containedStatus);
      Value valueOfActualType = type.valueOf(vobj);
      // The cast uses the default session, not the session argument.
      P castValue = (P) castTo.cast(valueOfActualType, DefaultSession.getDefaultSession()).getValue();
      Storage castStorage = castTo.getStorage();
      // The recursion passes castTo as both the type and the target. For ASSIGN it therefore lands
      // in the plain-upsert branch and stops after one level. Example: an Integer value with
      // castTo Decimal is cast once, then upserted as Decimal.
      castStorage.upsertPiecemeal(writeDataProtocol, keyPrefs, key, castTo, castTo, castValue, assignmentAttrs, resolvedStatus, operator, session);
    }
  }

  /**
   * Insert the vobj at the given key as a new value, using the assign operator.
   *
   * @param writeDataProtocol
   * @param keyPrefs
   * @param key
   * @param type
   * @param vobj
   */
  public <P> void insertPiecemeal(WriteDataProtocol writeDataProtocol, KeyPrefs keyPrefs, DataProtocolKey key, Type<P> type, Type castTo,
                                  P vobj, AnnotationList annotationList) {

    // Inserts are declared NEW and use ASSIGN, so no existence check is made unless a cast is
    // needed.
    upsertPiecemeal(writeDataProtocol, keyPrefs, key, type, castTo, vobj, annotationList,
        KeyStatus.NEW, Lex.Token.ASSIGN, DefaultSession.getDefaultSession());
  }

  /**
   * Update the vobj at the given key using the assign operator.
   *
   * @param writeDataProtocol
   * @param keyPrefs
   * @param key
   * @param type
   * @param vobj
   */
  public <P> void updatePiecemeal(WriteDataProtocol writeDataProtocol, KeyPrefs keyPrefs, DataProtocolKey key, Type<P> type, Type castTo,
                                  P vobj, AnnotationList annotationList) {

    updatePiecemeal(writeDataProtocol, keyPrefs, key, type, castTo, vobj, annotationList, Lex.Token.ASSIGN, DefaultSession.getDefaultSession());
  }

  /**
   * Update the value the given key using the operator specified
   *
   * @param writeDataProtocol
   * @param keyPrefs
   * @param key
   * @param type
   * @param vobj
   */
  public <P> void updatePiecemeal(WriteDataProtocol writeDataProtocol, KeyPrefs keyPrefs, DataProtocolKey key,
                                  Type<P> type, Type castTo, P vobj, AnnotationList annotationList, Lex.Token operator, Session session) {
    // Updates declare the key CONTAINED, so non-assign operators proceed without a lookup.
    upsertPiecemeal(writeDataProtocol, keyPrefs, key, type, castTo, vobj, annotationList,
        KeyStatus.CONTAINED, operator, session);
  }

  /**
   * @param readDataProtocol
   * @param keyPrefs
   * @param key
   * @param type
   * @param session
   */
  public <P> Value selectPiecemealValue(ReadDataProtocol readDataProtocol, KeyPrefs keyPrefs, DataProtocolKey key, Type<P> type, Session session) {
    // A missing key reads as a null of the type, not its default.
    return type.valueOf(readDataProtocol.select(key, type).openOrElse(null));
  }

  private int validateIndexInternal(Integer index, int indexBase, int to) {
    if (index == null) {
      throw new DataProtocolRuntimeException("Invalid index [null]; valid range is ["
          + indexBase + " to " + to + "].");
    }
    final int integerIndex = (int) index;
    if (integerIndex < indexBase || integerIndex > to) {
      throw new DataProtocolRuntimeException("Invalid index [" + index + "]; valid range is ["
          + indexBase + " to " + to + "].");
    }
    return integerIndex;
  }

  protected int validateIndex(KeyPrefs keyPrefs, int length, Integer index) {
    // Get index base
    int indexBase = keyPrefs.getIndexBase();
    // The valid range is indexBase to indexBase + length - 1. Example: base 1 and length 3 accept
    // 1 to 3, base 0 and length 3 accept 0 to 2.
    int to = indexBase + length - 1;

    return validateIndexInternal(index, indexBase, to);
  }

  protected int[] validateIndex(KeyPrefs keyPrefs, int length, Integer[] index) {
    // Get index base
    int indexBase = keyPrefs.getIndexBase();
    // Each array element is accepted from indexBase through indexBase + length - 1, as a single
    // index is. Example: base 1 and length 3 accept 1 to 3.
    int to = indexBase + length - 1;

    // Special cases if index array is null
    if (index == null) {
      throw new DataProtocolRuntimeException("Invalid index [null array]; valid range is ["
          + indexBase + " to " + to + "].");
    }

    // main case, validate each index is within range
    int sourceLength = index.length;
    int[] integerIndices = new int[sourceLength];
    for (int i=0; i < sourceLength; i++) {
      integerIndices[i] = validateIndexInternal(index[i], indexBase, to);
    }

    return integerIndices;
  }

  private int validateInsertIndexInternal(Integer index, int to) {
    // An insert index must be at least indexBase + length, which is at or past the end. Example:
    // base 1 and length 3 require 4 or more. Null is rejected.
    if (index == null || index < to) {
      throw new DataProtocolRuntimeException("Invalid index [" + index
          + "]; valid insert index should be greater than " + to + ".");
    }

    return index;
  }

  protected int validateInsertIndex(KeyPrefs keyPrefs, int length, Integer index) {
    // Get index base
    int to = keyPrefs.getIndexBase() + length;

    return validateInsertIndexInternal(index, to);
  }

  protected int[] validateInsertIndex(KeyPrefs keyPrefs, int length, Integer[] index) {
    // Get index base
    int to = keyPrefs.getIndexBase() + length;

    // Special cases if index array is null
    if (index == null) {
      throw new DataProtocolRuntimeException("Invalid index [null array]; valid insert index "
          + "should be greater than " + to + ".");
    }

    // main case, validate each index is within range
    int sourceLength = index.length;
    int[] integerIndices = new int[sourceLength];
    for (int i=0; i < sourceLength; i++) {
      integerIndices[i] = validateInsertIndexInternal(index[i], to);
    }

    return integerIndices;
  }

  /**
   *
   * @param writeDataProtocol
   * @param keyPrefs
   * @param key
   * @param type
   */
  public <P> void deletePiecemeal(WriteDataProtocol writeDataProtocol, KeyPrefs keyPrefs, DataProtocolKey key, Type<P> type) {
    writeDataProtocol.deleteKeyOfType(key, type);
  }

  //*************************
  // Interning methods
  //*************************

  /**
   *
   * @param expectedType
   * @param v
   * @return the internedStorageValue if available, or null if this cannot be an internable type.
   */
  public T internedStorageValueOf(Type<T> expectedType, Object v) {
    return null;
  }

  /**
   * @return true if this type is internable.
   */
  public boolean isInternable() { return false; }

  /**
   * Evaluates a null marker box, producing <code>defaultValueIfMissing</code> when it is empty.
   */
  protected static boolean evaluateNullBox(Box<Integer> nullBox, boolean defaultValueIfMissing) {
    // An empty box gives the caller's default. A stored marker is true for any nonzero value.
    return nullBox.isEmpty()
        ? defaultValueIfMissing
        : nullBox.openNonNullable() != 0;
  }

  /**
   * Evaluates a null marker box
   * with <code>defaultValueIfMissing</code> always <code>false</code>.
   */
  protected static boolean evaluateNullBox(Box<Integer> nullBox) {
    return evaluateNullBox(nullBox, false);
  }

  /** Whether this type's Storage supports the requested index directly */
  protected boolean supportsRequestedIndex(
      ReadDataProtocol dataProtocol,
      DataProtocolKey key,
      Type containerType,
      SelectIndex requestedIndex) {
    // Any missing link (container type, index, index value or its type) means not supported,
    // before the type-based check runs.
    if (containerType == null) {
      return false;
    }
    if (requestedIndex == null) {
      return false;
    }
    Value value = requestedIndex.getIndexValue();
    if (value == null) {
      return false;
    }
    Type requestedIndexType = value.getType();
    if (requestedIndexType == null) {
      return false;
    }
    return supportsRequestedIndex(containerType, requestedIndexType);
  }

  /** Whether this type's Storage supports requested indices of the given type */
  protected boolean supportsRequestedIndex(Type containerType, Type requestedIndexType) {
    return false;
  }

  protected boolean terminatesLens() {
    return false;
  }

  protected void requireLensLevelNotNull(
      ReadDataProtocol dataProtocol,
      DataProtocolKey key,
      Type lensIntoContainingType) {
    Box<Integer> nullBox = dataProtocol.select(key.appendSynthetic("n"), Type.BOOLEAN);
    // A missing null marker counts as null, so a lens level needs an explicit non-null marker.
    boolean isNull = evaluateNullBox(nullBox, true);
    if (isNull) {
      throw new DataProtocolRuntimeException("Cannot lens into null variant type [" + lensIntoContainingType + "] for key [" + key + "]");
    }
  }

  protected Type lensLevelType(ReadDataProtocol dataProtocol, DataProtocolKey key) {
    // The type of a lens level is read from the synthetic "t" key. Absence or null is an error.
    Box<Type> typeOfVariantBox = dataProtocol.select(key.appendSynthetic("t"), Type.TYPE);
    if (typeOfVariantBox.isNullOrEmpty()) {
      throw new DataProtocolRuntimeException("Cannot lens into missing type for key [" + key + "]");
    }
    return typeOfVariantBox.open();
  }

  protected String[] lensKeys(ReadDataProtocol dataProtocol, DataProtocolKey key, Type lensIntoContainingType) {
    Box<String[]> existingKeysAvailableBox = dataProtocol.select(key.appendSynthetic("k"), Type.LIST_OF_STRING);
    String[] existingKeys = existingKeysAvailableBox.openOrElse(new String[0]);
    // A missing "k" entry falls back to an empty array, so missing and empty keys fail in the same
    // way.
    if (existingKeys == null || existingKeys.length == 0) {
      throw new DataProtocolRuntimeException("Cannot lens into empty type [" + lensIntoContainingType + "]");
    }
    return existingKeys;
  }

  protected void lensValidateKey(KeysOptimized keysOptimized, String keyValueString, Type lensIntoContainingType) {
    int index = keysOptimized.indexOf(keyValueString);
    if (index == -1) {
      throw new DataProtocolRuntimeException("Invalid key [" + keyValueString + "] for type [" + lensIntoContainingType + "]");
    }
  }

  protected void lensValidateKey(KeysOptimized keysOptimized, String[] existingKeys, Type lensIntoContainingType) {
    for (String keyValueString : existingKeys) {
      // Every stored key must be known to keysOptimized. The first unknown key stops validation.
      int index = keysOptimized.indexOf(keyValueString);
      if (index == -1) {
        throw new DataProtocolRuntimeException("Invalid key [" + keyValueString + "] for dictionary type [" + lensIntoContainingType + "]");
      }
    }
  }

  protected LensLevel lensInto(Lens lensInto, Type lensIntoContainingType, SelectIndex requestedIndex, DataProtocolKey key) {
    // The base storage cannot be lensed into. The message only tells apart keys that still carry
    // requested indices.
    if (key.hasRequestedIndices()) {
      throw new DataProtocolRuntimeException("No further indices supported; could not focus lens into data of type " + lensIntoContainingType);
    }
    throw new DataProtocolRuntimeException("Could not focus lens into data of type " + lensIntoContainingType);
  }

  protected LensLevelVector lensAllInto(Lens lensInto, Type lensIntoContainingType, DataProtocolKey key) {
    if (key.hasRequestedIndices()) {
      throw new DataProtocolRuntimeException("No further indices supported; could not focus lens all into data of type " + lensIntoContainingType);
    }
    throw new DataProtocolRuntimeException("Could not focus lens all into data of type " + lensIntoContainingType);
  }
}
