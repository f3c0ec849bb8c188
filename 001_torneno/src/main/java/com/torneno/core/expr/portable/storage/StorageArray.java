package com.torneno.core.expr.portable.storage;

import com.torneno.core.data.DefaultSession;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AnnotationList;
import com.torneno.core.expr.Lex;
import com.torneno.core.expr.UpdateMode;
import com.torneno.core.expr.bind.serialization.ValueDeserializer;
import com.torneno.core.expr.bind.serialization.ValueSerializer;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.fn.vector.SortIndexList;
import com.torneno.core.expr.monitoring.IllegalStateMetric;
import com.torneno.core.expr.portable.Condense;
import com.torneno.core.expr.portable.JsonContext;
import com.torneno.core.expr.portable.JsonReader;
import com.torneno.core.expr.portable.JsonRuntimeException;
import com.torneno.core.expr.portable.NullExpansion;
import com.torneno.core.expr.portable.PortableArray;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.box.Box;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.portable.dataprotocol.DataProtocolKey;
import com.torneno.core.expr.portable.dataprotocol.DataProtocolRuntimeException;
import com.torneno.core.expr.portable.dataprotocol.KeyPrefs;
import com.torneno.core.expr.portable.dataprotocol.ReadDataProtocol;
import com.torneno.core.expr.portable.dataprotocol.WriteDataProtocol;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.core.expr.portable.storage.lens.Lens;
import com.torneno.core.expr.portable.storage.lens.LensLevel;
import com.torneno.core.expr.portable.storage.lens.LensLevelKey;
import com.torneno.core.expr.portable.storage.lens.LensLevelKeyArrayVector;
import com.torneno.core.expr.portable.storage.lens.LensLevelKeyVector;
import com.torneno.core.expr.portable.storage.lens.LensLevelVector;
import com.torneno.core.expr.tree.Select;
import com.torneno.core.util.ByteProcessingOutputStream;
import com.torneno.core.util.PortableArrayUtils;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.IntStream;

public abstract class StorageArray<T> extends StorageComposite<T[]> {
  private static final long serialVersionUID = 1L;
  private Boolean isComposablySerialized;

  @Override
  public long getMemoryWeight(T[] storageValue) {
    if (storageValue != null && storageValue.length != 0) {
      return getComponentStorage().getMemoryWeightOfArray(storageValue);
    }
    // null or empty array: no weight
    return 0;
  }

  @Override
  public final StorageArray getArrayStorage() {
    return null;
  }

  @Override
  public abstract Class<T[]> getStorageClass();

  @Override
  public abstract StorageAtom getComponentStorage();

  @Override
  public final boolean isImmutable() {
    return false;
  }

  @Override
  protected int computeStructuralHashOfValue(Object values) {
    // Special handling for the most popular array types.
    if (values instanceof Object[] valueArray) {
      // Seeds with the length and mixes in only the first five elements, so hashing cost is
      // bounded for large lists. Example: [a,b] gives (2*31 + h(a))*31 + h(b), with null elements
      // counting 0.
      int result = valueArray.length;
      int leadingElements = Math.min(5, valueArray.length);
      StorageAtom<?> componentStorage = getComponentStorage();
      for (int i = 0; i < leadingElements; i++) {
        Object element = valueArray[i];
        result = 31 * result + (element == null ? 0 : componentStorage.computeStructuralHashOfValue(element));
      }
      return result;
    }

    if (values instanceof byte[]) {
      return Arrays.hashCode((byte[]) values);
    }
    if (values instanceof char[]) {
      return Arrays.hashCode((char[]) values);
    }
    if (values instanceof short[]) {
      return Arrays.hashCode((short[]) values);
    }
    if (values instanceof int[]) {
      return Arrays.hashCode((int[]) values);
    }
    if (values instanceof long[]) {
      return Arrays.hashCode((long[]) values);
    }
    if (values instanceof boolean[]) {
      return Arrays.hashCode((boolean[]) values);
    }
    if (values instanceof float[]) {
      return Arrays.hashCode((float[]) values);
    }
    if (values instanceof double[]) {
      return Arrays.hashCode((double[]) values);
    }

    // Not one of the known types, so no hash code is computed
    return 0;
  }

  @Override
  public int hash(Type type, T[] value) {
    try {
      if (type == null || isNull(value)) {
        return 0;
      }

      int length = getLength(value);
      // The hash of an array is highly dependent on the hash of the elements so we are just using the length here
      return (21 * /* prime */ length) ^ type.hashCode();
    } catch (Exception e) {
      // We should never have an exception here but just in case we will return zero and log what we caught
      EvaluationEnvironment
          .getExpressionsMonitor()
          .getIllegalStatesMetricsObserver()
          .observe(
              IllegalStateMetric.GENERIC_ILLEGAL_STATE,
              e,
              "Unexpected error in StorageArray.hash");
      // Any failure is recorded as an illegal-state metric and hashes to 0 rather than
      // propagating.
      return 0;
    }
  }

  @Override
  public boolean isInstance(Object o) {
    return (o instanceof Object[]);
  }

  @Override
  abstract public T[][] newArray(int length);

  /**
   * Returns the element at the specified position in the passed in array.
   *
   * @param array the array to take the element from.
   * @param index the index of the element to return.
   * @return The element at the specified position in this list.
   */
  public T elementAt(Object array, int index) {
    return ((T[]) array)[index];
  }

  /**
   * Sets the element at the specified position in the passed in array.
   *
   * @param array         the array to set the element in.
   * @param index         the index of the element to set.
   * @param element value to be stored at the specified position.
   */
  public void setElementAt(Object array, int index, T element) {
    ((T[]) array)[index] = element;
  }

  /**
   * Returns the element at the specified position in the passed in typed_value_storage array. Subclasses
   * may override this when their typed_value_storage is not a simple array.
   *
   * @param array the array to take the element from.
   * @param index the index of the element to return.
   * @return The typed_value_storage element at the specified position in this list.
   */
  public Object elementAtTypedValueStorage(Object array, int index) {
    return elementAt(array, index);
  }

  /**
   * Sets the element at the specified position in the passed in typed_value_storage array. Subclasses
   * may override this when their typed_value_storage is not a simple array.
   *
   * @param array         the array to set the element in.
   * @param index         the index of the element to set.
   * @param typedValueStorageElement value to be stored at the specified position.
   */
  public void setElementAtTypedValueStorage(Object array, int index, Object typedValueStorageElement) {
    setElementAt(array, index, (T)typedValueStorageElement);
  }

  /**
   * Returns the length of the passed in array.
   */
  public int length(Object array) {
    return ((T[])array).length;
  }

  @Override
// method is null-safe
  public int getLength(T[] value) {
    // Null counts as length 0.
    return (value == null) ? 0 : length(value);
  }

  @Override
  public T getElementAt(T[] value, int index) {
    return elementAt(value, index);
  }

  @Override
  public T[] getDefault() {
    // The default is an empty array, never null.
    return (T[]) getComponentStorage().newArray(0);
  }

  @Override
  public final boolean isList() {
    return true;
  }

  @Override
  public T[] storageValueOf(Type expectedType, Object value) {
    if (value == null) return null;
    final Object[] array = objectArrayOf(expectedType, value);
    final Storage<T> componentStorage = getComponentStorage();
    final Type typeOf = expectedType.typeOf();
    final int length = array.length;
    final Object[] target = componentStorage.newArray(length);
    for (int i = 0; i < length; i++) {
      target[i] = componentStorage.storageValueOf(typeOf, array[i]);
    }
    return (T[]) target;
  }

  /**
   * Returns the length of the passed in typed_value_storage array.
   *
   * @param array the array to get the length of.
   * @return The length of the array.
   */
  public int lengthTypedValueStorage(Object array) {
    return ((T[])array).length;
  }

  @Override
  public Object toTypedValueStorage(Type expectedType, Object storageValue) {
    if (storageValue == null) return null;
    Type typeOf = expectedType.typeOf();

    // Returning null skips setting a separate typed value storage.
    if (expectedType.equals(typeOf)) return null;
    int length = length(storageValue);
    Object typedValueStorageArray = typeOf.getStorage().newArrayTypedValueStorage(typeOf, length);
    for (int i = 0; i < length; i++) {
      Object sourceElement = elementAt(storageValue, i);
      Object typedValueStorageSourceElement = typeOf.toTypedValueStorage(sourceElement);
      setElementAtTypedValueStorage(typedValueStorageArray, i, typedValueStorageSourceElement);
    }
    return typedValueStorageArray;
  }

  @Override
  public Object fromTypedValueStorage(Type expectedType, Object typedValueStorage) {
    if (typedValueStorage == null) return null;
    Type<?> typeOf = expectedType.typeOf();
    int length;
    // Returning null skips setting a separate typed value storage.
    if (expectedType.equals(typeOf)) return null;
    length = lengthTypedValueStorage(typedValueStorage);
    Object[] targetArray = typeOf.newArray(length);
    for (int i = 0; i < length; i++) {
      try {
        Object sourceElementTypedValueStorage = elementAtTypedValueStorage(typedValueStorage, i);
        Object sourceElementStorage = typeOf.fromTypedValueStorageElement(sourceElementTypedValueStorage);
        targetArray[i] = sourceElementStorage;
      } catch (InvalidTypeException ite) {
        throw ite;
      } catch (Exception e) {
        throw new InvalidTypeException(e);
      }
    }
    return targetArray;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Object asParameter(final Type expectedType, final Object storageValue) {
    if (storageValue == null) {
      return null;
    } else if (storageValue instanceof Object[]) {
      final Object[] source = (Object[]) storageValue;
      final int length = source.length;
      final Object[] target = new Object[length];

      final StorageAtom atom = getComponentStorage();
      final Type typeOf = expectedType.typeOf();
      for (int i = 0; i < length; i++) {
        target[i] = atom.asParameterElement(typeOf, source[i]);
      }

      return target;
    } else {
      // Only Object[] storage converts element by element, and anything else is rejected.
      throw new IllegalArgumentException("Cannot convert to parameter type: " + storageValue.getClass());
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Object asParameterTuple(final Type expectedType, final Object storageValue) {
    // Pairs the parameter array with the list's integer type id.
    return new Object[] {
        asParameter(expectedType, storageValue),
        expectedType.getTypeId().intValue()
    };
  }

  @Override
  public T[] deepCopyOf(T[] object) {
    if (object == null) return null;
    final int length = length(object);
    final Storage componentStorage = getComponentStorage();
    final Object[] target = componentStorage.newArray(length);
    for (int i = 0; i < length; i++)
      setElementAt(target, i, (T) componentStorage.deepCopyOf(elementAt(object, i)));
    return (T[]) target;
  }

  /**
   * Performs a negative take, cycling back from the end of the list.
   * Rejects Integer.MIN_VALUE, which cannot be negated.
   * @param count
   * @param value value to be taken
   * @return takenValue
   */
  private T[] negativeTake(int count, T[] value) {
    final Storage componentStorage = getComponentStorage();
    // Negating Integer.MIN_VALUE overflows back to itself.
    if (count == Integer.MIN_VALUE) {
      throw new IllegalArgumentException();
    }
    count = -count; // convert count from negative to positive
    // allocate take
    T[] takenValue = (T[]) componentStorage.newArray(count);
    int sourceLength = getLength(value);
    // An empty source yields count unfilled slots.
    if (sourceLength > 0) {
      // When count is a multiple of the length, offset equals the length, and the modulus maps it
      // back to 0. Example: length 5, count 5 takes 0..4.
      final int offset = count < sourceLength ? sourceLength - count : sourceLength - count % sourceLength;
      int index = offset;
      for (int i = 0; i < count; i++) {
        // the modulus wraps the index back to zero when the end of the list is reached
        T dval = value[index++ % sourceLength];
        takenValue[i] = (T) componentStorage.deepCopyOf(dval);
      }
    }

    return takenValue;
  }

  /**
   * Performs a positive take.
   * @param count
   * @param value value to be taken
   * @return takenValue
   */
  private T[] positiveTake(int count, T[] value) {
    final int sourceLength = getLength(value);
    final Storage componentStorage = getComponentStorage();
    final int valueLength = sourceLength;
    // simple take
    if (count <= valueLength) {
      T[] takenValue = (T[]) componentStorage.newArray(count);
      for (int i = 0; i < count; i++) {
        final T dval = value[i];
        takenValue[i] = (T) componentStorage.deepCopyOf(dval);
      }
      return takenValue;
    }
    // take more than the source length: cycle through the source values
    T[] takenValue = (T[]) componentStorage.newArray(count);
    // Larger counts repeat the source. Example: length 3, count 7 takes 0,1,2,0,1,2,0. An empty
    // source yields count unfilled slots.
    if (sourceLength > 0) {
      for (int i = 0; i < count; i++) {
        final T dval = value[i % sourceLength];
        takenValue[i] = (T) componentStorage.deepCopyOf(dval);
      }
    }

    return takenValue;
  }

  @Override
  public T[] take(int count, Object value) {
    // A zero count or null source yields an array of count slots without reading the source.
    if (count == 0 || (value == null)) {
      return (T[]) getComponentStorage().newArray(count);
    }

    if (count < 0) {
      return negativeTake(count, (T[]) value);
    }

    return positiveTake(count, (T[]) value);
  }

  /**
   * Always throws. The return type lets callers write "throw arrayIndexOutOfBoundsException(...)"
   * so the compiler sees the branch end. The reported index is expected one-based.
   */
  public static ArrayIndexOutOfBoundsException arrayIndexOutOfBoundsException(Number invalidIndex, int validLimit) {
    StringBuilder sb = new StringBuilder();
    sb.append("Invalid index (");
    if (invalidIndex != null) sb.append(invalidIndex);
    sb.append(") for list: valid range is ");

    if (validLimit <= 0) {
      sb.append("empty");
    } else {
      sb.append("1..").append(validLimit);
    }

    throw new ArrayIndexOutOfBoundsException(sb.toString());
  }

  @Override
  protected final Value doDeleteAt(final Type<T[]> type, final T[] storageValue, final Value currentIndex, final ExtractedIndex extractedIndex, final Value[] remainingIndices, final Session session) {

    // With an empty index list and nothing deeper to delete, the value is returned unchanged.
    if (extractedIndex.isEmptyList()) {
      if (remainingIndices.length == 0) {
        return type.valueOf(storageValue);
      } else if (storageValue == null) { // second condition only check when Empty List is sent for extracted index to prevent nullPointerException further
        return doDeleteFromNullStorageValue(type, remainingIndices);
      }
    }

    if (extractedIndex.isScalar()) {
      return doDeleteForScalarIndex(type, storageValue, extractedIndex.getScalarIndexZeroBased(), session, remainingIndices);
    } else {
      return doDeleteForNonScalarIndex(type, storageValue, remainingIndices, extractedIndex, session);
    }
  }

  /**
   * delete for special cases when extractedIndex is an empty list
   * @param type
   * @param remainingIndices this index must be an empty list irrespective of its location in the list of indices.
   * @return
   */
  private Value doDeleteFromNullStorageValue(Type type, Value[] remainingIndices) {
    for(int i = 0; i < remainingIndices.length; i++) {
      Value singleRemainingIndex = remainingIndices[i];
      if(!singleRemainingIndex.getType().isListType() || singleRemainingIndex.isNull() || singleRemainingIndex.getLength() != 0) {
        throw arrayIndexOutOfBoundsException(singleRemainingIndex, 0);
      }
    }

    return type.valueOf(null);
  }

  private Value doDeleteForScalarIndex(Type type, T[] storageValue, int scalarIndex, final Session session, Value[] remainingIndices) {
    int length = getLength(storageValue);
    if (scalarIndex < 0 || scalarIndex >= length) {
      // Reports the index one-based.
      throw arrayIndexOutOfBoundsException(scalarIndex + 1, length);
    }

    if (remainingIndices.length == 0) {
      return type.valueOf(
          PortableArrayUtils.removeAtIndexInto(
              storageValue,
              scalarIndex,
              type.typeOf().newArray(storageValue.length - 1)));
    } else {
      T item = getElementAt(storageValue, scalarIndex);
      final Type<T> typeOf = type.typeOf();
      Value avt = typeOf.valueOf(item).delete(remainingIndices, session);
      T assignValue = typeOf.castStorage(avt, session);

      // Replaces the element in a copy so the original array is not mutated. Deep copy applies
      // when cloning is enabled.
      T[] copy = (Value.isCloningEnabled()) ? deepCopyOf(storageValue) : storageValue.clone();
      copy[scalarIndex] = assignValue;
      return type.valueOf(copy);
    }
  }

  private Value doDeleteForNonScalarIndex(
      Type type, T[] storageValue, Value[] remainingIndices, ExtractedIndex extractedIndex, Session session) {
    int length = getLength(storageValue);
    // Duplicate indices mark the same slot, so each element is removed at most once.
    boolean[] remove = new boolean[length];

    for (Integer integer : extractedIndex.getListIndex()) {
      final int index = integer;
      if (index < 0 || index >= length) {
        throw arrayIndexOutOfBoundsException(index + 1, length);
      } else {
        remove[index] = true;
      }
    }
    int size = countRemaining(remove);
    final Type typeOf = type.typeOf();

    if (remainingIndices.length == 0) {
      int insertIndex = 0;
      Object[] result = typeOf.newArray(size);
      for (int i = 0; i < length; i++) {
        if (!remove[i]) result[insertIndex++] = PortableArray.get(storageValue, i);
      }
      return type.valueOf(result);
    } else {
      // Deeper deletes run on a sublist of the indexed elements as one list. Results are written
      // back in index-list order, so for duplicate indices the last write wins.
      Object[] sublist = typeOf.newArray(extractedIndex.getListIndex().size());

      int insertIndex = 0;
      for (Integer integer : extractedIndex.getListIndex()) {
        final int index = integer;
        Object item = getElementAt(storageValue, index);
        sublist[insertIndex++] = item;
      }

      Value avt = type.valueOf(sublist).delete(remainingIndices, session);
      Object assignValue = type.castStorage(avt, session);

      int readIndex = 0;
      T[] storageValueClone = storageValue.clone();
      for (Integer integer : extractedIndex.getListIndex()) {
        final int index = integer;
        storageValueClone[index] = (T) PortableArray.get(assignValue, readIndex++);
      }
      return type.valueOf(storageValueClone);
    }
  }

  private int countRemaining(boolean[] remove) {
    int count = 0;
    for (boolean b : remove) {
      if (!b) count++;
    }
    return count;
  }

  @Override
  protected Value doInsertAt(
      Value<T[]> value,
      Value currentIndex,
      ExtractedIndex extractedIndex,
      Value[] remainingIndices,
      Value assignValue,
      Session session) {
    if (remainingIndices.length == 0) {
      return doInsertAtCurrentLevel(value, extractedIndex, assignValue, session);
    } else {
      return doInsertAtDeeperLevel(value, extractedIndex, remainingIndices, assignValue, session);
    }
  }

  private T[] getEffectiveDestinationArray(Value<T[]> value) {
    // A null list acts as empty, and a non-null one is shallow-cloned, so inserts never mutate the
    // input array.
    return (value.getValue() == null) ? (T[]) getComponentStorage().newArray(0) : value.getValue().clone();
  }

  private Value doInsertAtCurrentLevel(Value<T[]> value, ExtractedIndex extractedIndex, Value assignValue, Session session) {
    if (extractedIndex.isScalar()) {
      return doScalarIndexInsertAtCurrentLevel(value, extractedIndex, assignValue, session);
    } else {
      return doListIndexInsertAtCurrentLevel(value, extractedIndex, assignValue, session);
    }
  }

  private Value doScalarIndexInsertAtCurrentLevel(Value<T[]> value, ExtractedIndex extractedIndex, Value assignValue, Session session) {
    final T[] array = getEffectiveDestinationArray(value);
    final int length = array.length;
    Type<T[]> type = value.getType();
    Type<T> typeOf = type.typeOf();

    // an insert index out of bounds inserts at the end of the array
    int insertAt = (extractedIndex.getScalarIndexZeroBased() >= 0 && extractedIndex.getScalarIndexZeroBased() <= length) ?
                    extractedIndex.getScalarIndexZeroBased() :
                    length;

    // insert
    // If we are assigning a list then use all elements or/else just use one element
    Value<T[]> castAssignValue = type.cast(assignValue, session);

    if (castAssignValue.getType().isListType()) {
      // do a concatenation
      Object[] assignValueArray = (castAssignValue.getValue() == null) ? castAssignValue.getType().typeOf().newArray(1) : castAssignValue.getValue();
      int assignValueArrayLength = assignValueArray.length;

      int resultLength = length + assignValueArrayLength;

      T[] result = typeOf.newArray(resultLength);
      System.arraycopy(array, 0, result, 0, insertAt);
      for (int i = 0; i < assignValueArrayLength; i++) {
        result[i + insertAt] = typeOf.castStorage(castAssignValue.getType().typeOf().valueOf(assignValueArray[i]), session);
      }
      System.arraycopy(array, insertAt, result, insertAt + assignValueArrayLength, length - insertAt);

      return type.valueOf(result);
    }

    // do an insert at
    final T assignedStorageValue = (castAssignValue.getValue() == null || castAssignValue.getValue().length == 0) ?
            null :
            castAssignValue.getValue()[0];

    T[] result = PortableArrayUtils.appendElementIntoAt(array, assignedStorageValue, typeOf.newArray(length + 1), insertAt);
    return type.valueOf(result);
  }

  private Value doListIndexInsertAtCurrentLevel(Value<T[]> value, ExtractedIndex extractedIndex, Value assignValue, Session session) {
    final T[] array = getEffectiveDestinationArray(value);
    final int length = array.length;
    Type<T[]> type = value.getType();
    Type<T> typeOf = type.typeOf();

    // insert
    // If we are assigning a list then use all elements or/else just use one element (must check for null here)
    Value<T[]> castAssignValue = type.cast(assignValue, session);

    final List<T> elements = new ArrayList<>();
    elements.addAll(Arrays.asList(array));

    // the array to be assigned into the value -- elements must match index
    Object[] assignArray = castAssignValue.getValue();
    // A null assign value becomes a single typed null, which expandAssignArray then spreads over
    // all indices.
    if (assignArray == null) assignArray = new Object[] {type.nullOf()};
    if (extractedIndex.getListIndex().size() > assignArray.length) {
      assignArray = expandAssignArray(extractedIndex, assignValue, typeOf, assignArray);
    }

    final SortIndexList<Integer> sortedIndices = new SortIndexList<>();

    // the indices are sorted so that the assign elements are inserted in a predictable order,
    // since earlier inserts shift the positions of later ones
    int listIndexLength = extractedIndex.getListIndex().size();
    int[] effectiveInsertIndices = new int[listIndexLength];
    for (int i = 0; i < listIndexLength; i++) {
      int index = extractedIndex.getListIndex().get(i);
      int effectiveIndex;

      // if the index is null, then insert at null position
      if (Type.INTEGER.isNull(index)) {
        effectiveIndex = index;
      }
      // an insert index out of bounds inserts at the end of the array
      else {
        effectiveIndex = (index >= 0 && index <= length) ?
                          index :
                          length;
      }
      effectiveInsertIndices[i] = effectiveIndex;
      sortedIndices.add(effectiveIndex);
    }

    // process in sorted order, offsetting each insert by the number of elements already inserted
    int count = 0;
    for (int i : sortedIndices.sortIntArray()) {
      final int effectiveIndex = effectiveInsertIndices[i];
      // Null-sentinel indices are skipped and do not advance the shift count. Assign elements
      // beyond the number of indices are never used.
      if (!Type.INTEGER.isNull(effectiveIndex)) {
        // Each insert is shifted by the number already inserted, so every element lands before the
        // original element at its requested index. Example: [a,b,c] with indices [2,0] and values
        // [x,y] gives [y,a,b,x,c].
        elements.add(effectiveIndex + count++, (T) assignArray[i]);
      }
    }

    return type.valueOf(elements.toArray(typeOf.newArray(elements.size())));
  }

  /**
   * Expand the assign array to the size of the list index: a scalar assign value is repeated,
   * a shorter list is padded with nulls.
   *
   * @param extractedIndex
   * @param assignValue
   * @param typeOf
   * @param assignArray
   * @return
   */
  private Object[] expandAssignArray(ExtractedIndex extractedIndex, Value assignValue, Type<T> typeOf, Object[] assignArray) {
    if (!assignValue.getType().isListType()) {
      Object av = assignArray[0];
      assignArray = new Object[extractedIndex.getListIndex().size()];
      for (int i = 0; i < assignArray.length; i++) {
        assignArray[i] = av;
      }
    }
    /*
     * In this case, we have a list being inserted but the assign array is smaller than expected:
     * expand the assignArray by filling it with nulls of the element type.
     */
    else {
      Object[] tempArr = new Object[extractedIndex.getListIndex().size()];
      System.arraycopy(assignArray, 0, tempArr, 0, assignArray.length);
      Arrays.fill(tempArr, assignArray.length, tempArr.length, typeOf.nullOf());
      assignArray = tempArr;
    }
    return assignArray;
  }

  private Value doInsertAtDeeperLevel(
      Value<T[]> value,
      ExtractedIndex extractedIndex,
      Value[] remainingIndices,
      Value assignValue,
      Session session) {
    final T[] array = getEffectiveDestinationArray(value);
    Type<T[]> type = value.getType();
    Type<T> typeOf = type.typeOf();

    // scalar index case
    if (extractedIndex.isScalar()) {

      T[] updatedArray;

      // insert/update
      if (extractedIndex.getScalarIndexZeroBased() >= array.length) {
        // here we need to grow the array because we are out of index/range
        updatedArray = typeOf.newArray(extractedIndex.getScalarIndexZeroBased() + 1);
        System.arraycopy(array, 0, updatedArray, 0, array.length);
      } else {
        // pass through
        updatedArray = array;
      }
      // Nested insert into the single element with null expansion, and the result is cast back to
      // the element storage.
      final Value<T> avt = typeOf.valueOf(updatedArray[extractedIndex.getScalarIndexZeroBased()]).insert(remainingIndices, assignValue, session, NullExpansion.NULL);
      final T assignValueObject = typeOf.castStorage(avt, session);
      updatedArray[extractedIndex.getScalarIndexZeroBased()] = assignValueObject;
      return type.valueOf(updatedArray);
    }

    // get maximum index for list index here (stored as zero-based)
    int max = 0;
    for (Integer listIndex : extractedIndex.getListIndex()) {
      if (listIndex > max) {
        max = listIndex;
      }
    }
    final int arrayLength = array.length;

    T[] updatedArray;

    // figure max index into list
    if (extractedIndex.getListIndex().size() <= 0 || max < 0) {
      // remain unchanged
      updatedArray = array;
    } else if (max < arrayLength) {
      // no size change
      updatedArray = array;
    } else {
      // resize
      updatedArray = typeOf.newArray(max + 1);
      System.arraycopy(array, 0, updatedArray, 0, arrayLength);
    }

    // create a sublist of the indexed elements, insert into it at the remaining indices,
    // and write the results back into the parent
    T[] sublist = typeOf.newArray(extractedIndex.getListIndex().size());

    int count = 0;
    for (Integer integer : extractedIndex.getListIndex()) {
      int index = integer;
      // indices beyond the existing array start out as a typed null
      T item = (index < arrayLength) ? (T) value.getElementAt(index) : typeOf.cast(Type.NULL.getDefault(), session).getValue();
      sublist[count] = item;
      count++;
    }

    Value<T> avt = type.valueOf(sublist).insert(remainingIndices, assignValue, session, NullExpansion.NULL);
    T[] assignValueObject = type.castStorage(avt, session);

    count = 0;
    for (Integer integer : extractedIndex.getListIndex()) {
      int index = integer;
      // Writes results back in index-list order. For duplicate indices the last one wins.
      updatedArray[index] = assignValueObject[count];
      count++;
    }

    return type.valueOf(updatedArray);
  }

  /**
   * Returns the value of the property at {@code stringIndex}, resolved from the special properties.
   * <p/>
   *
   * See additional documentation on {@link StorageComposite#doSelect_stringIndex}.
   */
  @Override
  protected Value doSelect_stringIndex(
      Value<T[]> value,
      String stringIndex,
      Select.SelectIndex[] remainingIndices,
      Value defaultValue,
      Session session,
      boolean isInsideSysRule) {
    return doSelect_fromSpecialProperties(value, stringIndex, remainingIndices, defaultValue, session, isInsideSysRule);
  }

  @Override
  protected Value doSelect_integerScalarIndex(
      Value<T[]> value,
      int scalarIndex,
      Select.SelectIndex[] remainingIndices,
      Value defaultValue,
      Session session,
      final boolean isInsideSysRule) {
    final Type<T[]> type = value.getType();
    final Type typeOf = type.typeOf();

    /*
     * A list default is cast to the list type, any other default to the element type. Only a
     * successfully cast non-list default is returned in place of an out-of-range element.
     */
    boolean defaultIsList = false;
    boolean useDefault = false;
    Value castedDefault = defaultValue;
    if (defaultValue != null) {

      // A DEFERRED default signals the fallback before any cast is tried.
      if (Type.DEFERRED.equals(defaultValue.getType())) {
        Storage.FallbackToDefault.signal();
      }
      try {
        if (defaultValue.getType().isListType()) {
          defaultIsList = true;
          T[] defaultValueObject = type.castStorage(defaultValue, session);
          castedDefault = type.valueOf(defaultValueObject);
        } else {
          Object defaultValueObject = typeOf.castStorage(defaultValue, session);
          castedDefault = typeOf.valueOf(defaultValueObject);
        }
        useDefault = true;
      } catch (Exception e) {
        // At this point if a cast fails to the underlying type, that means that the defaultValue isn't an underlying type of this List.
        defaultIsList = false;
      }
    }

    int length = value.getLength();
    if (scalarIndex < 0 || scalarIndex >= length) {
      // A scalar index can only yield a scalar, so a list default never replaces a missing
      // element. Remaining selects run on the default.
      if (useDefault && !defaultIsList) {
        // Since this is a scalar index, we can only return a scalar value.
        return castedDefault.select(remainingIndices, defaultValue, session, isInsideSysRule);
      }
      // Throws one-based and signals the fallback first when a default was given.
      Storage.FallbackToDefault.signalIfNotNull(defaultValue);
      throw arrayIndexOutOfBoundsException(scalarIndex + 1, length);
    } else {
      Object item = value.getElementAt(scalarIndex);
      return typeOf.valueOf(item).select(remainingIndices, defaultValue, session, isInsideSysRule);
    }
  }

  @Override
  protected Value doSelect_integerListIndex(
      Value<T[]> value,
      List<Integer> listIndex,
      Select.SelectIndex[] remainingIndices,
      Value defaultValue,
      Session session,
      boolean isInsideSysRule) {
    final Type type = value.getType();
    final Type typeOf = type.typeOf();

    // need to deal with default that is null or is an array or is a value
    if (defaultValue != null) {
      if (Type.DEFERRED.equals(defaultValue.getType())) {
        Storage.FallbackToDefault.signal();
      }
      if (defaultValue.getType().isListType()) {

        // list default -- cast to same type as underlying type
        Object defaultListFill;
        try {
          // A list default that does not cast gives a null fill.
          defaultListFill = type.castStorage(defaultValue, session);
        } catch (Exception e) {
          // Default doesn't coerce to the underlying type, so there's no fill.
          defaultListFill = null;
        }
        return doSelect_integerListIndex_withListDefaultFill(value, listIndex, remainingIndices, defaultValue, session, defaultListFill, isInsideSysRule);
      } else {
        // single non-list value default -- cast to same type as underlying type
        Value defaultFill;
        try {
          defaultFill = typeOf.valueOf(typeOf.castStorage(defaultValue, session));
        } catch (Exception e) {
          // Default doesn't coerce to the underlying class type, so the default itself is used as the fill.
          defaultFill = defaultValue;
        }
        return doSelect_integerListIndex_withDefaultFill(value, listIndex, remainingIndices, defaultValue, session, defaultFill, isInsideSysRule);
      }
    } else {
      // no default -- no fill; indices not in the list throw
      return doSelect_integerListIndex_withDefaultFill(value, listIndex, remainingIndices, null, session, null, isInsideSysRule);
    }
  }

  private Value doSelect_integerListIndex_withDefaultFill(
      Value<T[]> value,
      List<Integer> listIndex,
      Select.SelectIndex[] remainingIndices,
      Value defaultValue,
      Session session,
      Value defaultFill, boolean isInsideSysRule) {
    final Type type = value.getType();
    final Type typeOf = type.typeOf();

    int valueLength = value.getLength();
    int indexLength = listIndex.size();

    Object[] result = typeOf.newArray(indexLength);
    for (int i = 0; i < indexLength; i++) {
      int scalarIndex = listIndex.get(i);
      // Every invalid index gets the same fill value. Without a fill the first invalid index
      // throws, one-based.
      if (scalarIndex < 0 || scalarIndex >= valueLength) {
        if (defaultFill == null) {
          Storage.FallbackToDefault.signalIfNotNull(defaultValue);
          throw arrayIndexOutOfBoundsException(scalarIndex + 1, valueLength);
        } else {
          // Get the value of defaultFill
          result[i] = defaultFill.getValue();
        }
      } else {
        // use the element at the index
        result[i] = value.getElementAt(scalarIndex);
      }
    }

    return type.valueOf(result).select(remainingIndices, defaultValue, session, isInsideSysRule);

  }

  /**
   * Invalid indices take fill values in order. Once the fill runs out they take elements from the
   * start of the value. Example: value [a,b,c], zero-based indices [1,5,7,9], fill [x,y] gives
   * [b,x,y,a].
   */
  private Value doSelect_integerListIndex_withListDefaultFill(
      Value<T[]> value,
      List<Integer> listIndex,
      Select.SelectIndex[] remainingIndices,
      Value defaultValue,
      Session session,
      Object defaultListFill, boolean isInsideSysRule) {
    final Type type = value.getType();
    final Type typeOf = type.typeOf();

    int valueLength = value.getLength();
    int indexLength = listIndex.size();

    // ** Algorithm for doing default fill with static default that is a list
    // determine which indices are within the value array so that we know if getting values from the default fill is needed
    boolean anyInvalid = false;
    boolean[] indexValid = new boolean[indexLength];
    for (int i = 0; i < indexLength; i++) {
      int currentIndex = listIndex.get(i);
      boolean valid = (currentIndex >= 0 && currentIndex < valueLength);
      indexValid[i] = valid;
      anyInvalid |= !valid;
    }
    // attempt to pull from the default fill list until we're out (start at zero index)
    // if we're all used up, then go back and pull from the top of the value list.

    int defaultValueCounter = 0; // the counter (doubles as retrieval index) for grabbing values out of the default fill value.
    int defaultValueLength = PortableArray.getLength(defaultListFill);

    Object[] result = typeOf.newArray(indexLength);
    for (int i = 0; i < indexLength; i++) {
      int scalarIndex = listIndex.get(i);

      // index 0 is taken from the fill when the defaults are empty and there are invalid indices
      if (indexValid[i] && (scalarIndex != 0 || defaultValueLength != 0 || !anyInvalid)) {
        result[i] = value.getElementAt(scalarIndex);
      } else {
        try {
          // The catch below relies on PortableArray.get throwing ArrayIndexOutOfBoundsException
          // past the end of the fill. The counter minus the fill length is the next unused
          // position at the start of the value.
          result[i] = PortableArray.get(defaultListFill, defaultValueCounter);
        } catch (ArrayIndexOutOfBoundsException e) {
          result[i] = value.getElementAt(defaultValueCounter - defaultValueLength);
        }
        defaultValueCounter++;
      }
    }

    return type.valueOf(result).select(remainingIndices, defaultValue, session, isInsideSysRule);
  }

  /**
   * Updates the property at {@code stringIndex} of each element of a list, e.g. a list of records.
   *
   * @param value
   * @param stringIndex
   * @param idx
   * @param assignValue
   * @param updateMode
   * @param session
   * @return model value with updated changes
   * @throws java.lang.IllegalArgumentException
   */
  @Override
  protected Value doUpdate_StringIndex(
      Value value,
      String stringIndex,
      Value[] idx,
      Value assignValue,
      UpdateMode updateMode,
      Session session)
      throws InvalidTypeException {

    // Prepare records
    final Type<com.torneno.core.data.Record[]> type = value.getType();

    // If we are assigning a record then use value as is or/else chain the records
    final Value effectiveAssignValue = getEffectiveAssignValue(assignValue, stringIndex, type, session);
    Object[] assignValueObject = (Object[]) effectiveAssignValue.getValue();
    if (assignValueObject == null) assignValueObject = new Object[0];

    // size of components
    final int max = Math.max(0, assignValueObject.length);

    final Type typeOf = type.typeOf();
    // Grows the list to at least the number of assign values, with null padding, before the
    // subclass updates each element.
    value = value.getType().valueOf(expandValue((Object[]) value.getValue(), typeOf, max));

    return doUpdate_StringIndex_ForList(value, stringIndex, idx, effectiveAssignValue, updateMode, session);
  }

  /**
   * This method is expected to be overridden and is where the bulk of the work is done.
   * By default it rejects the index.
   *
   * @param value
   * @param stringIndex
   * @param idx
   * @param assignValue
   * @param updateMode
   * @param session
   * @return
   * @throws com.torneno.suiteapi.type.exceptions.InvalidTypeException
   */
  protected Value doUpdate_StringIndex_ForList(
      Value value,
      String stringIndex,
      Value[] idx,
      Value assignValue,
      UpdateMode updateMode,
      Session session)
      throws InvalidTypeException {
    throw new IllegalArgumentException("Invalid index: Cannot index property '" + stringIndex + "' into type " + value.getType());
  }

  @Override
  protected Value doUpdate_integerScalarIndex(Value value, ExtractedIndex scalarIndex, Value[] idx, Value assignValue, UpdateMode updateMode, final Session session) {
    final Type type = value.getType();
    final Type typeOf = type.typeOf();
    Object[] array = (Object[]) value.getValue();

    // Works on a shallow clone, so the original value's array is never mutated.
    if (array == null) {
      array = typeOf.newArray(0) ;
    } else {
      array = array.clone();
    }
    final int length = array.length;

    // an empty list counts as size 1 when resolving an Integer.MAX_VALUE index
    int size = length;
    if (size == 0) size = 1;

    int zeroBasedIndex = scalarIndex.getScalarIndexZeroBased();

    // throw an exception if something is less than 0
    validateIndex(zeroBasedIndex);

    // Integer.MAX_VALUE is mapped to the index past the current size
    if (zeroBasedIndex + 1 == Integer.MAX_VALUE) {
      zeroBasedIndex = size;
    }

    array = expandValue(array, typeOf, zeroBasedIndex + 1);

    /*
     * Assignment of null should follow the following cases: 1. ["x", "y" +/a/b] := null -> ["x", "y" +/null/null] 2. ["x", "y"][+/a/b] := null ->
     * ["x", "y" +/null/null] *difference between 1 and 2 is the parenthesis
     */
    if (Type.NULL == assignValue.getType() && idx.length == 0) {
      if (Type.VARIANT == typeOf) {
        array[zeroBasedIndex] = new Variant(Type.NULL.valueOf(null));
      } else {
        array[zeroBasedIndex] = typeOf.nullOf();
      }
    } else {
      // With deeper indices, the element is updated recursively and cast back to the element
      // storage.
      Value updatedValue = typeOf.valueOf(array[zeroBasedIndex]).update(idx, assignValue, updateMode, session);
      array[zeroBasedIndex] = typeOf.castStorage(updatedValue, session);
    }
    return type.valueOf(array);
  }

  @Override
  protected Value doUpdate_integerListIndex(Value value, Integer[] listIndex, Value[] idx, Value assignValue, UpdateMode updateMode, final Session session) {
    // An empty index list returns the value unchanged, before any validation.
    if (listIndex.length == 0) return value;

    // 0 <= zeroBasedIndices
    validateIndices(listIndex);

    Object[] array = getExpandedArray(value, listIndex);

    Type type = value.getType();
    Type typeOf = type.typeOf();
    // create a sublist holding the elements at the requested indices
    Object[] sublist = typeOf.newArray(listIndex.length);
    int count = 0;
    for (Integer integer : listIndex) {
      int index = integer;
      sublist[count] = array[index];
      count++;
    }

    // update sublist with the assign value
    Value updatedValue = type.valueOf(sublist).update(idx, assignValue, updateMode, session);
    Object assignValueObject = type.castStorage(updatedValue, session);

    // A NULL-typed result clears every indexed slot to plain null. A result that casts to null
    // uses the element type's null.
    if (Type.NULL == updatedValue.getType() || assignValueObject == null) {
      Object typedNull = Type.NULL == updatedValue.getType() ? null : typeOf.nullOf();

      for (Integer integer : listIndex) {
        int index = integer;
        array[index] = typedNull;
      }
    }
    // brand new updatedValue so we don't have to worry about updating the array with a subset
    // of the sublist
    else {
      final int assignValueLength = PortableArray.getLength(assignValueObject);

      // Only a list assign value must match the index count. A scalar is recycled to every index.
      if (assignValue.getType().isListType() && assignValueLength != listIndex.length) {
        throw new ExpressionRuntimeException(
            String.format("The list of indices and list of new values must be of equal length. The list of indices has %s items. The list of new values has %s items",
                listIndex.length,
                assignValueLength));
      }

      count = 0;
      for (Integer integer : listIndex) {
        int index = integer;
        Object item = PortableArray.get(assignValueObject, count);
        // if sublist < indices, then the list recycles -- this ensures an output value of length == indices
        // single value produces array of self
        count = (count + 1) % assignValueLength;
        array[index] = item;
      }
    }
    return type.valueOf(array);
  }

  /**
   * Make sure that the index we're assigning to is a valid index or expand the array to accomodate
   * for the index
   *
   * @param value
   * @param listIndex
   * @return
   */
  private Object[] getExpandedArray(Value value, Integer[] listIndex) {
    Type typeOf = value.getType().typeOf();
    Object[] objectArray = (Object[]) value.getValue();
    Object[] array = (objectArray == null) ?
      typeOf.newArray(0) :
      objectArray.clone();
    final int length = array.length; // length of array -- used during array expansion for initial size

    int size = length;
    if (size == 0) size = 1;

    int max = 0;

    for (int i = 0; i < listIndex.length; i++) {
      // The zero-based value MAX_VALUE - 1 is the one-based MAX_VALUE sentinel. For example, with
      // 3 elements it becomes index 3, one past the end, so the array grows to 4.
      if (listIndex[i] + 1 == Integer.MAX_VALUE) {
        listIndex[i] = size;
      }

      if (listIndex[i] > max) max = listIndex[i];
    }

    // expands the value if needed.
    return expandValue(array, typeOf, max + 1);
  }

  /**
   * Expands a given datatype to a size. Only expands if the size is greater than the length of the data.
   * Defaults the values to null.
   *
   * @param values
   * @param typeOf
   * @param size
   * @return
   */
  private static Object[] expandValue(Object[] values, Type<?> typeOf, int size) {

    // Always returns a new array, either a grown copy or a clone, so callers may write into the
    // result.
    if (size > values.length) {
      Type<?> condensedType = typeOf;

      if (Type.VARIANT.equals(typeOf) || Type.UNION.equals(typeOf)) {
        // For Variant or Union lists whose elements condense to one concrete type, new slots
        // become Variants holding that type's null instead of plain nulls.
        condensedType = Condense.condenseType((Value[]) values);

        if (!Type.VARIANT.equals(condensedType) && !Type.UNION.equals(condensedType)) {
          Object[] temp = typeOf.newArray(size);

          System.arraycopy(values, 0, temp, 0, values.length);

          Value nullValue = condensedType.nullValue();

          for (int i = values.length; i < temp.length; i++)
            temp[i] = new Variant(nullValue.clone());

          return temp;
        }
      }
      // When no condensing applies, new slots hold whatever typeOf.newArray put there.
      if (condensedType.equals(typeOf)) {
        Object[] temp = typeOf.newArray(size);
        System.arraycopy(values, 0, temp, 0, values.length);
        return temp;
      }
    }

    return values.clone();
  }

  /**
   * Converts the assignValue into an appropriate effective assignValue that is then utilized for
   * determining the creation of the resulting value.
   * The purpose of this function is to ensure the assignValue is of list format for
   * concatenating and inserting multiple values - when the assignValue is converted to be of a list format
   * If <code>null</code>, assigns {@link Type#nullOf()}
   *
   * @param assignValue
   * @param stringIndex
   * @param type
   * @param session
   * @return the assignValue converted to its effective assignValue
   */
  protected final Value getEffectiveAssignValue(
      Value assignValue,
      String stringIndex,
      Type<com.torneno.core.data.Record[]> type,
      Session session) {
    final Value effectiveAssignValue;
    if (assignValue.getType().isListType()) {
      effectiveAssignValue = assignValue;
    } else {
      final Type listOfAssignType =
          assignValue.getType().listOf();
      // A scalar whose type has no list type cannot be spread over the list elements, so it is
      // rejected.
      if (listOfAssignType == null) {
        // Throws instead of returning when the assign type has no list form.
        throw cannotIndexPropertyException(stringIndex, type);
      }
      effectiveAssignValue = listOfAssignType.cast(assignValue, session);
    }
    // If Null, assigns type.nullof in the array
    if (effectiveAssignValue.getValue() == null) {
      return effectiveAssignValue.getType().valueOf(new Object[] {effectiveAssignValue.getType().nullOf()});
    } else {
      return effectiveAssignValue;
    }
  }

  protected static void validateIndices(Integer[] indices) {
    for (int i : indices) {
      validateIndex(i);
    }
  }

  /**
   * Indices are zero-based here, so the message names the one-based index the user gave.
   */
  protected static void validateIndex(int index) {
    if (index < 0) {
      throw new ExpressionRuntimeException(String.format("An invalid index is present (%s). Indices must be greater than or equal to one", index + 1));
    }
  }

  @Override
  public void writeBytesOfValue(final ByteProcessingOutputStream outputStream, final Type<T[]> type, final T[] values) {
    // Layout: an int count, then per element a flag byte, 0 for null, or 1 followed by the
    // element's own bytes.
    outputStream.writeInt(values.length);
    final Type<T> scalarType = type.typeOf();
    final Storage<T> scalarStorage = scalarType.getStorage();
    for (T value : values) {
      if (value == null) {
        outputStream.write(0);
      } else {
        outputStream.write(1);
        scalarStorage.writeBytesOfValue(outputStream, scalarType, value);
      }
    }
  }

  private void annotateList(
      final WriteDataProtocol writeDataProtocol,
      final KeyPrefs keyPrefs,
      final DataProtocolKey baseKey,
      final AnnotationList annotationList,
      final boolean isNull,
      final int length) {
    // Synthetic "n" holds the null flag as a 0/1 boolean, and "L" holds the element count as an
    // atomic counter that other methods read and bump.
    final DataProtocolKey nullKey = baseKey.appendSynthetic("n");
    final int isNullInt = isNull ? 1 : 0;

    final DataProtocolKey lengthKey = baseKey.appendSynthetic("L");

    writeDataProtocol.upsert(nullKey, Type.BOOLEAN, isNullInt, annotationList);
    writeDataProtocol.setAtomicCounter(lengthKey, length);
  }

  private <PT> void upsertPiecemealValueRecordFromIntegerOrIntegerArray(
      final WriteDataProtocol writeDataProtocol,
      final KeyPrefs keyPrefs,
      final DataProtocolKey baseKey,
      final Type<T> scalarType,
      final Type<PT> type,
      final Type castTo,
      final PT storageValue,
      final AnnotationList annotationList,
      final ReadDataProtocol.KeyStatus validationInstruction,
      final Lex.Token operator,
      Session s) {
    final Storage<T> scalarStorage = scalarType.getStorage();

    final Select.SelectIndex requestedIndex = baseKey.getRequestedIndex();
    final Value requestedIndexValue = requestedIndex.getIndexValue();
    final Object requestedIndexObject = requestedIndexValue.getValue();

    final DataProtocolKey key = baseKey.removeRequestedIndex();
    final int existingLength = writeDataProtocol.getAtomicCounter(baseKey.appendSynthetic("L"));
    if (requestedIndexObject instanceof Integer) {
      final int requestedIndexInteger;
      final int maxIndex;
      // Contained writes validate against the existing length, and the stored length never
      // shrinks. Example with base 1: length 3, index 2 gives maxIndex max(2, 3) = 3, so the
      // length stays 3.
      if (validationInstruction.isContained()) {
        requestedIndexInteger = validateIndex(keyPrefs, existingLength, (Integer)requestedIndexObject);
        maxIndex = Math.max(requestedIndexInteger, existingLength + keyPrefs.getIndexBase() - 1);
      } else {
        // Insert writes set the length to end at the requested index. Example with base 1: length
        // 3, index 5 gives length 5.
        requestedIndexInteger = validateInsertIndex(keyPrefs, existingLength, (Integer)requestedIndexObject);
        maxIndex = requestedIndexInteger;
      }
      // An index at or past the current end is reported to the element storage as NEW, and
      // anything inside as UNKNOWN.
      final ReadDataProtocol.KeyStatus keyContainedStatus = requestedIndexInteger < existingLength + keyPrefs.getIndexBase() ?
          ReadDataProtocol.KeyStatus.UNKNOWN : ReadDataProtocol.KeyStatus.NEW;

      scalarStorage.upsertSparseElement(
          writeDataProtocol,
          keyPrefs,
          key.appendIndex(requestedIndexInteger),
          type.typeOf(),
          castTo,
          (T)storageValue,
          annotationList,
          keyContainedStatus,
          operator,
          s);
      annotateList(writeDataProtocol, keyPrefs, baseKey, annotationList, false, maxIndex - keyPrefs.getIndexBase() + 1);
    } else if (requestedIndexObject instanceof Integer[]) {
      final T[] array = (T[])storageValue;
      final int[] requestedIndexIntegers;
      if (validationInstruction.isContained()) {
        // Contained array writes are bounded by Integer.MAX_VALUE - indexBase rather than the
        // existing length. The length annotation below grows to cover the largest index written.
        requestedIndexIntegers = validateIndex(
            keyPrefs,
            Integer.MAX_VALUE - keyPrefs.getIndexBase(),
            (Integer[])requestedIndexObject);
      } else {
        requestedIndexIntegers = validateInsertIndex(keyPrefs, existingLength, (Integer[])requestedIndexObject);
      }
      final int sourceLength = requestedIndexIntegers.length;
      final DataProtocolKey[] keys = Arrays.stream(requestedIndexIntegers).mapToObj(x -> key.appendIndex(x)).toArray(DataProtocolKey[]::new);
      final Type fromScalarType = type.typeOf();
      final Type toScalarType = castTo.typeOf();
      // Pairs keys[i] with array[i], so the value must hold at least as many elements as indices
      // were requested.
      for (int i = 0; i < sourceLength; i++) {
        scalarStorage.upsertSparseElement(
            writeDataProtocol,
            keyPrefs,
            keys[i],
            fromScalarType,
            toScalarType,
            array[i],
            annotationList,
            operator,
            s);
      }
      // The new length covers both the existing elements and the largest requested index, in the
      // key's index base.
      final int maxIndex = Math.max(existingLength + keyPrefs.getIndexBase() - 1, Arrays.stream(requestedIndexIntegers).max().getAsInt());
      annotateList(writeDataProtocol, keyPrefs, baseKey, annotationList, false, maxIndex - keyPrefs.getIndexBase() + 1);
    } else {
      throw new ClassCastException("Cannot index at class " + (requestedIndexObject != null ? requestedIndexObject.getClass().getSimpleName() : null));
    }
  }

  @Override
  public <PT> void upsertPiecemeal(
      final WriteDataProtocol writeDataProtocol,
      final KeyPrefs keyPrefs,
      final DataProtocolKey key,
      final Type<PT> type,
      final Type castTo,
      final PT value,
      final AnnotationList annotationList,
      final ReadDataProtocol.KeyStatus validationInstruction,
      final Lex.Token operator,
      Session s) {
    final Type<T> scalarType = type.typeOf();

    if (key.hasRequestedIntegerOrIntegerArrayIndex()) {
      // Use the stored element type if there is one, otherwise the declared one
      final Box<Type> typeBox = writeDataProtocol.<Type>select(
          key.removeAllRequestedIndex().appendSynthetic("t"),
          Type.TYPE);
      final Type selectedScalarType = typeBox.isNullOrEmpty() ? scalarType : typeBox.openNonNullable().typeOf();
      upsertPiecemealValueRecordFromIntegerOrIntegerArray(
          writeDataProtocol,
          keyPrefs,
          key,
          selectedScalarType,
          type,
          castTo.typeOf(),
          value,
          annotationList,
          validationInstruction,
          operator,
          s);
    } else if (operator != Lex.Token.ASSIGN && operator != Lex.Token.ASSIGN_CONCAT && castTo.isListType()) {
      throw new DataProtocolRuntimeException("Cannot update, key [" + key + "], cannot perform " + operator + " on lists");
    } else {
      final DataProtocolKey lengthKey = key.appendSynthetic("L");
      final boolean isNull = value == null;
      final T[] array = (T[])value;
      final int length = isNull ? 0 : getLength(array);
      final int existingLength = writeDataProtocol.getAtomicCounter(lengthKey);
      final int indexBase;
      if (operator == Lex.Token.ASSIGN_CONCAT) {
        // addAndGet bumps the stored length by one and yields the old length plus one, so appended
        // keys start right after the existing elements. Example: length 4, base 1, appending 2
        // gives keys 5 and 6.
        indexBase = writeDataProtocol.addAndGet(lengthKey, 1) - 1 + keyPrefs.getIndexBase();
      } else {
        indexBase = keyPrefs.getIndexBase();
      }
      final Storage<T> scalarStorage = scalarType.getStorage();
      final DataProtocolKey[] keys = IntStream
          .range(indexBase, indexBase + length)
          .mapToObj(x -> key.appendIndex(x))
          .toArray(DataProtocolKey[]::new);
      final Type toScalarType = castTo.typeOf();
      if (operator == Lex.Token.ASSIGN_CONCAT) {
        for (int i = 0; i < length; i++) {
          scalarStorage.insertPiecemeal(
              writeDataProtocol,
              keyPrefs,
              keys[i],
              scalarType,
              toScalarType,
              array[i],
              annotationList);
        }
        // Sets the length to the old length plus the appended count, which overwrites the
        // provisional +1 from addAndGet. Example: 4 existing plus 2 appended gives 6. Appending
        // nothing restores 4.
        annotateList(writeDataProtocol, keyPrefs, key, annotationList, isNull, length + indexBase - keyPrefs.getIndexBase());
        return;
      } else if (isNull || castTo.isListType()) {
        for (int i = 0; i < length; i++) {
          scalarStorage.upsertSparseElement(
              writeDataProtocol,
              keyPrefs,
              keys[i],
              scalarType,
              toScalarType,
              array[i],
              annotationList,
              operator,
              s);
        }
        // A shorter replacement leaves stale element keys behind, so keys from the new length up
        // to the old length are deleted. Example: base 0, old length 5, new length 3 deletes keys
        // 3 and 4.
        if (existingLength > length) {
          final DataProtocolKey[] existingKeys = IntStream
              .range(indexBase + length, indexBase + existingLength)
              .mapToObj(x -> key.appendIndex(x))
              .toArray(DataProtocolKey[]::new);
          // The element type stored under the synthetic "t" key takes precedence for the delete,
          // matching how the elements were written.
          final Box<Type> typeBox = writeDataProtocol.<Type>select(
              key.removeAllRequestedIndex().appendSynthetic("t"),
              Type.TYPE);
          final Type selectedScalarType;
          if (typeBox.isNullOrEmpty()) {
            selectedScalarType = scalarType;
          } else {
            selectedScalarType = typeBox.openNonNullable().typeOf();
          }
          selectedScalarType.getStorage().deleteSparseElements(writeDataProtocol, keyPrefs, existingKeys, selectedScalarType);
        }
      } else {
        // non-list target: only the first element is stored
        scalarStorage.upsertSparseElement(
            writeDataProtocol,
            keyPrefs,
            key,
            scalarType,
            toScalarType,
            array.length > 0 ? array[0] : null,
            annotationList,
            operator,
             s);
      }
      // Null flag and length annotations exist only for list targets.
      if (castTo.isListType()) {
        annotateList(writeDataProtocol, keyPrefs, key, annotationList, isNull, length);
      }
    }
  }

  @Override
  public <PT> void insertPiecemeal(
      final WriteDataProtocol writeDataProtocol,
      final KeyPrefs keyPrefs,
      final DataProtocolKey key,
      final Type<PT> type,
      final Type castTo,
      final PT value,
      final AnnotationList annotationList) {
    final Box<Type> typeBox = writeDataProtocol.<Type>select(key.appendSynthetic("t"), Type.TYPE);
    // Only the first insert records the type, and later inserts keep the stored type.
    if (typeBox.isNullOrEmpty()) {
      writeDataProtocol.upsert(key.appendSynthetic("t"), Type.TYPE, type, annotationList);
    }
    // An insert is an upsert of a new key with plain assignment.
    upsertPiecemeal(writeDataProtocol, keyPrefs, key, type, castTo, value, annotationList,  ReadDataProtocol.KeyStatus.NEW, Lex.Token.ASSIGN, DefaultSession.getDefaultSession());
  }

  @Override
  public <PT> void updatePiecemeal(
      final WriteDataProtocol writeDataProtocol,
      final KeyPrefs keyPrefs,
      final DataProtocolKey key,
      final Type<PT> type,
      final Type castTo,
      final PT value,
      final AnnotationList annotationList,
      final Lex.Token operator,
      Session s) {
    upsertPiecemeal(writeDataProtocol, keyPrefs, key, type, castTo, value, annotationList, ReadDataProtocol.KeyStatus.CONTAINED, operator, s);
  }

  @Override
  public <PT> void deletePiecemeal(
      final WriteDataProtocol writeDataProtocol,
      final KeyPrefs keyPrefs,
      final DataProtocolKey key,
      final Type<PT> type) {
    if (key.hasRequestedIntegerOrIntegerArrayIndex()) {
      throw new DataProtocolRuntimeException("Cannot index Integer or Integer[] for delete piecemeal [" + type + "]");
    } else {
      // The length has to be read before its "L" key is deleted below, or the element keys could
      // not be enumerated.
      final int existingLength = writeDataProtocol.getAtomicCounter(key.appendSynthetic("L"));
      final Type<T> scalarType = type.typeOf();
      final Storage<T> scalarStorage = scalarType.getStorage();
      writeDataProtocol.deleteKeyOfType(key.appendSynthetic("n"), Type.BOOLEAN);
      writeDataProtocol.deleteKeyOfType(key.appendSynthetic("L"), Type.INTEGER);
      writeDataProtocol.deleteKeyOfType(key.appendSynthetic("t"), Type.TYPE);
      final int indexBase = keyPrefs.getIndexBase();
      // Element keys run from indexBase to indexBase + length - 1, matching how upsertPiecemeal
      // wrote them.
      final DataProtocolKey[] keys = IntStream.range(0, existingLength).mapToObj(x -> key.appendIndex(x + indexBase)).toArray(DataProtocolKey[]::new);

      scalarStorage.deleteSparseElements(writeDataProtocol, keyPrefs, keys, scalarType);
    }
  }

  @Override
  public <PT> Value selectPiecemealValue(
      final ReadDataProtocol readDataProtocol,
      final KeyPrefs keyPrefs,
      final DataProtocolKey baseKey,
      final Type<PT> type,
      Session s) {
    final Box<Integer> nullMarker = readDataProtocol.select(baseKey.appendSynthetic("n"), Type.BOOLEAN);
    // A set null flag wins over any stored length or elements.
    if (evaluateNullBox(nullMarker)) {
      return type.valueOf(null);
    }
    final Type<T> scalarType = type.typeOf();
    final Storage<T> scalarStorage = scalarType.getStorage();
    final int length = readDataProtocol.getAtomicCounter(baseKey.appendSynthetic("L"));
    final boolean hasRequestedIntIndex = baseKey.hasRequestedIntegerOrIntegerArrayIndex();
    // A pending requested index is served the same way as a current one.
    final boolean hasAnyRequestedIntIndex = hasRequestedIntIndex || baseKey.hasPendingRequestedIntegerOrIntegerArrayIndex();
    if (hasAnyRequestedIntIndex) {
      final Select.SelectIndex requestedIndex = hasRequestedIntIndex ? baseKey.getRequestedIndex() : baseKey.getPendingRequestedIndex();
      final Value requestedIndexValue = requestedIndex.getIndexValue();
      final Object requestedIndexObject = requestedIndexValue.getValue();
      final DataProtocolKey key = hasRequestedIntIndex ? baseKey.removeRequestedIndex() : baseKey.removePendingRequestedIndex();
      if (requestedIndexObject instanceof Integer) {
        final int requestedIndexInteger = validateIndex(keyPrefs, length, (Integer) requestedIndexObject);
        return scalarStorage.selectSparseElement(readDataProtocol, keyPrefs, key.appendIndex(requestedIndexInteger), scalarType, s);
      } else if (requestedIndexObject instanceof Integer[]) {
        final int[] requestedIndexIntegers = validateIndex(keyPrefs, length, (Integer[])requestedIndexObject);
        final int sourceLength = requestedIndexIntegers.length;
        // An empty index list yields an empty typed array instead of condensing zero values.
        if (sourceLength == 0) {
          return type.valueOf((PT) scalarType.newArray(0));
        }
        final Value[] values = new Value[sourceLength];
        for (int i = 0; i < sourceLength; i++) {
          values[i] = scalarStorage.selectSparseElement(readDataProtocol, keyPrefs, key.appendIndex(requestedIndexIntegers[i]), scalarType, s);
        }
        return keyPrefs.condense(values, s);
      } else {
        throw key.unexpectedIndex(requestedIndexObject, Integer.class.getSimpleName() + " or " + Integer[].class.getSimpleName());
      }
    } else {
      // A zero length yields an empty array, not null. Null is signalled only by the "n" flag.
      if (length == 0) {
        return type.valueOf((PT) scalarType.newArray(0));
      } else {
        final Value[] values = new Value[length];
        for (int i = 0; i < length; i++) {
          values[i] = scalarStorage.selectSparseElement(readDataProtocol, keyPrefs, baseKey.appendIndex(i + keyPrefs.getIndexBase()), scalarType, s);
        }
        return keyPrefs.condense(values, s);
      }
    }
  }

  private static final Set<Class> OPAQUELY_SERIALIZED_ARRAY_TYPES;

  static {
    // Note: these arrays are serialized opaquely
    final Set<Class> builder = new HashSet<>();
    builder.add(int[].class);
    builder.add(Integer[].class);
    builder.add(double[].class);
    builder.add(Double[].class);
    builder.add(String[].class);
    OPAQUELY_SERIALIZED_ARRAY_TYPES = Collections.unmodifiableSet(builder);
  }

  @Override
  public boolean isComposablySerialized() {
    // Cached lazily. Concurrent first calls may each compute it, but the result is always the
    // same.
    if (isComposablySerialized == null) {
      // The runtime class of the empty default array decides. Lists backed by the listed array
      // classes are serialized opaquely.
      isComposablySerialized = !OPAQUELY_SERIALIZED_ARRAY_TYPES.contains(getDefault().getClass());
    }
    return isComposablySerialized;
  }

  @Override
  public void serializeContents(
      final ValueSerializer valueSerializer,
      final Value value)
      throws ValueSerializer.SerializationException {
    // this cast is safe because using 'this' StorageArray should mean that the value has the same storage class.
    final T[] storage = (T[])value.getValue();
    final int length = getLength(storage);
    final Value[] values = new Value[length];
    final Type subelementType = value.getType().typeOf();
    for (int i = 0; i < length; i++) {
      final T subelement = getElementAt(storage, i);
      // Null elements stay null in the Value array passed to the serializer.
      if (subelement instanceof Value) {
        // the components of this array may already be a Value, so do not attempt to wrap them again
        values[i] = (Value) subelement;
      } else if (subelement != null) {
        // use the asserted subelementType to quickly create a value
        values[i] = subelementType.valueOf(subelement);
      }
    }
    valueSerializer.writeMultipleValues(values);
  }

  @Override
  public T[] deserializeContents(
      final ValueDeserializer valueDeserializer,
      final Type<T[]> targetType)
      throws ValueDeserializer.DeserializationException {
    final Value[] componentValues = valueDeserializer.deserializeMultipleValues();
    final int length = componentValues.length;
    final Object newInstance = getComponentStorage().newArray(length);
    for (int i = 0; i < length; i++) {
      if (componentValues[i] != null) {
        // Variant lists keep the serialized inner Variant, while other lists store the raw value.
        // Null components leave the slot as newArray created it.
        if (newInstance instanceof Variant[]) {
          // keep the inner variants that were serialized
          setElementAt(newInstance, i, (T) Variant.toVariant(componentValues[i]));
        } else {
          setElementAt(newInstance, i, (T) componentValues[i].getValue());
        }

      }
    }
    return (T[]) newInstance;
  }

  /**
   * Two arrays are equal structurally if they are of the same length and each element is structurally equal.
   */
  @Override
  protected boolean checkStructuralEquality(final Object lhs, final Object rhs) {
    // Object arrays compare element by element through the component storage. Mixed array kinds,
    // such as Object[] against int[], are never equal.
    if (lhs instanceof Object[] && rhs instanceof Object[]) {

      final Storage componentStorage = getComponentStorage();

      final Object[] lhsArray = (Object[])lhs;
      final Object[] rhsArray = (Object[])rhs;

      final int length = lhsArray.length;
      if (length != rhsArray.length) {
        return false;
      }

      for (int i = 0; i < length; i++) {
        final Object o1 = lhsArray[i];
        final Object o2 = rhsArray[i];
        if (!componentStorage.equalStructurally(o1, o2)) {
          return false;
        }
      }

      return true;
    }

    // Special handling for the most popular array types.

    if (lhs instanceof byte[] && rhs instanceof byte[]) {
      return Arrays.equals((byte[]) lhs, (byte[]) rhs);
    }
    if (lhs instanceof char[] && rhs instanceof char[]) {
      return Arrays.equals((char[]) lhs, (char[]) rhs);
    }
    if (lhs instanceof short[] && rhs instanceof short[]) {
      return Arrays.equals((short[]) lhs, (short[]) rhs);
    }
    if (lhs instanceof int[] && rhs instanceof int[]) {
      return Arrays.equals((int[]) lhs, (int[]) rhs);
    }
    if (lhs instanceof long[] && rhs instanceof long[]) {
      return Arrays.equals((long[]) lhs, (long[]) rhs);
    }
    if (lhs instanceof boolean[] && rhs instanceof boolean[]) {
      return Arrays.equals((boolean[]) lhs, (boolean[]) rhs);
    }
    if (lhs instanceof float[] && rhs instanceof float[]) {
      return Arrays.equals((float[]) lhs, (float[]) rhs);
    }
    if (lhs instanceof double[] && rhs instanceof double[]) {
      return Arrays.equals((double[]) lhs, (double[]) rhs);
    }

    return false;
  }

  @Override
  public void toJsonFieldElement(boolean shortcircuitCommonVariants, JsonContext jsonContext, Writer writer, T[] value, Type type, boolean omitNullElements) throws IOException {
    if (value == null) {
      writer.write("null");
    } else {
      writer.write('[');
      int length = value.length;
      if (length == 0) {
        writer.write(']');
      } else {
        Storage componentStorage = getComponentStorage();

        try {
          final Type typeOf = type.typeOf();
          boolean alreadyHasOutputItems = false;

          // Null elements are skipped only when the caller asks for it and the context allows it.
          final boolean skipNullArrayElements = omitNullElements && jsonContext.isSkipNullArrayElements();
          for (int i = 0; i < length; i++) {
            T arrayElement = value[i];

            if (skipNullArrayElements && arrayElement == null) {
              continue;
            }
            if (alreadyHasOutputItems) {
              writer.write(',');
            }
            componentStorage.toJsonArrayElement(jsonContext, writer, arrayElement, typeOf);
            alreadyHasOutputItems = true;
          }
        } finally {
          writer.write(']');
        }
      }
    }
  }

  @Override
  public void toJson(final JsonContext jsonContext, final Writer writer, T[] value, Type type) throws IOException {
    // Passes omitNullElements false, so top-level JSON always keeps null elements.
    toJsonFieldElement(true, jsonContext.getLowerLevelContext(), writer, value, type, false);
  }

  @Override
  public void gatherValuesOf(T[] values, Type type, Set gatheredValues, Type typeToGather) {
    super.gatherValuesOf(values, type, gatheredValues, typeToGather);
    if (values != null) {
      final Type typeOf = type.typeOf();
      final Storage storage = typeOf.getStorage();
      for (T value : values) {
        if (value != null) {
          storage.gatherValuesOf(value, typeOf, gatheredValues, typeToGather);
        }
      }
    }
  }

  @Override
  public T[] usernameUuidTransformation(T[] values, Type type, UserUuidTransformer uuidToUsernameMap) {
    if (values == null) {
      return values;
    } else {
      final Type typeOf = type.typeOf();
      final Storage<T> storage = typeOf.getStorage();
      T[] transformedValues = storage.newArray(values.length);
      for (int i = 0; i < values.length; i++) {
        transformedValues[i] = storage.usernameUuidTransformation(values[i], typeOf, uuidToUsernameMap);
      }
      return transformedValues;
    }
  }

  @Override
  public T[] fromJson(final Type type, JsonReader reader) throws IOException {
    return (T[]) fromJsonArray(type, reader, reader.next());
  }

  public T[] fromJsonArray(final Type<T> type, JsonReader reader, Object jsonToken) throws IOException {
    if (jsonToken == null || JsonReader.NULL.equals(jsonToken)) {
      return null;
    }

    final List<T> list = new ArrayList<>();
    final Storage componentStorage = getComponentStorage();
    // A bare value where an array was expected becomes a one-element array.
    if (!JsonReader.OPEN_BRACKET.equals(jsonToken)) {
      list.add((T) componentStorage.fromJson(type.typeOf(), reader));
    } else if (JsonReader.CLOSE_BRACKET.equals(reader.peekToken())) {
      reader.expectKeyword(JsonReader.CLOSE_BRACKET);
    } else {
      final Type typeOf = type.typeOf();
      int index = 0;
      do {
        try {
          T componentObject = (T) componentStorage.fromJson(typeOf, reader);
          // A union-typed element arriving as a Variant is unwrapped to the Variant whose type is
          // a union member.
          if (componentObject instanceof Variant && typeOf.isUnionType()) {
             componentObject = (T) getValueForUnionType(typeOf, (Variant) componentObject);
          }
          list.add(componentObject);
          jsonToken = reader.next();
          index++;
        } catch (JsonRuntimeException jsonRuntimeException) {
          // Reports the zero-based position of the failing element.
          throw jsonRuntimeException.atArrayElement(index);
        }
      } while (JsonReader.COMMA.equals(jsonToken));

      // Anything other than a comma or a closing bracket after an element is rejected.
      if (!JsonReader.CLOSE_BRACKET.equals(jsonToken)) {
        throw JsonRuntimeException.receivedButExpected(jsonToken, JsonReader.CLOSE_BRACKET);
      }
    }
    return (T[]) list.toArray(componentStorage.newArray(list.size()));
  }

  // We want to prevent a Variant from being constructed as an Object type if typeOf is
  // a union type.
  // This Function cycles down the chain of Variant objects until it finds one that
  // is in the union type.
  private static Variant getValueForUnionType(Type typeOf, Variant variantValue) {
    Type[] typeOfUnionTypes = typeOf.unionTypes();
    Type checkTypeOfVariantValue;

    while(true) {
      checkTypeOfVariantValue = variantValue.getType();
      for (Type check : typeOfUnionTypes) {
        if (checkTypeOfVariantValue.equals(check)) {
          return variantValue;
        }
      }
      Object variantValuesValue = variantValue.getValue();
      if (variantValuesValue instanceof Variant) {
        variantValue = (Variant) variantValuesValue;
      } else {
        return null;
      }
    }
  }

  @Override
  protected boolean supportsRequestedIndex(final Type containerType, final Type requestedIndexType) {
    // Piecemeal access into a list accepts only an integer or a list of integers.
    return Type.INTEGER.equals(requestedIndexType) || Type.LIST_OF_INTEGER.equals(requestedIndexType);
  }

  @Override
  protected LensLevel lensInto(final Lens lensInto, final Type lensIntoContainingType, final Select.SelectIndex requestedIndex, final DataProtocolKey key) {
    final Object keyValue = requestedIndex.getIndexValue().getValue();
    // A null index cannot address list elements.
    if (keyValue == null) {
      throw new DataProtocolRuntimeException("Invalid null request key list type [" + lensIntoContainingType + "]");
    } else {
      final ReadDataProtocol dataProtocol = lensInto.getDataProtocol();
      requireLensLevelNotNull(dataProtocol, key, lensIntoContainingType);
      final int existingLength = dataProtocol.getAtomicCounter(key.appendSynthetic("L"));
      final KeyPrefs keyPrefs = lensInto.getKeyPrefs();
      if (keyValue instanceof Integer) {
        final int index = validateIndex(keyPrefs, existingLength, (Integer)keyValue);
        return new LensLevelKey(index, Type.INTEGER, key.appendIndex(index));
      } else if (keyValue instanceof Integer[]) {
        return lensInto(lensInto, lensIntoContainingType, (Integer[])keyValue, key, existingLength);
      } else {
        throw new DataProtocolRuntimeException("Invalid key type [" + keyValue.getClass().getSimpleName() + "] for list type [" + lensIntoContainingType + "]; expected integer or list of integer");
      }
    }
  }

  @Override
  protected LensLevelVector lensAllInto(final Lens lensInto, final Type lensIntoContainingType, final DataProtocolKey key) {
    final KeyPrefs keyPrefs = lensInto.getKeyPrefs();
    final ReadDataProtocol dataProtocol = lensInto.getDataProtocol();
    requireLensLevelNotNull(dataProtocol, key, lensIntoContainingType);
    final int existingLength = dataProtocol.getAtomicCounter(key.appendSynthetic("L"));
    // Covers every existing element, keys indexBase through indexBase + length - 1.
    return new LensLevelKeyArrayVector(keyPrefs.getIndexBase(), keyPrefs.getIndexBase() + existingLength, lensIntoContainingType, key);
  }

  private LensLevelKeyVector lensInto(
      final Lens lensInto,
      final Type lensIntoContainingType,
      final Integer[] keyValueIntegerArray,
      final DataProtocolKey key,
      final int existingLength) {
    final KeyPrefs keyPrefs = lensInto.getKeyPrefs();
    // Indices are validated against the stored length before any key is built.
    final int[] index = validateIndex(keyPrefs, existingLength, keyValueIntegerArray);
    final int length = index.length;
    final Type[] keyTypeArray = new Type[length];
    final Type scalarType = lensIntoContainingType.typeOf();
    final DataProtocolKey[] keyArray = new DataProtocolKey[length];
    for (int i = 0; i < length; i++) {
      keyArray[i] = key.appendIndex(index[i]);
      keyTypeArray[i] = scalarType;
    }
    return new LensLevelKeyVector(keyValueIntegerArray, keyTypeArray, keyArray);
  }

}
