/*
 * Storage singleton for lists of immutable dictionaries, handling selects, updates and deletes on
 * the whole list. Selecting by a string, a list of strings or a record field reads that key from
 * every dictionary and condenses the results into one list; any other index type goes to
 * StorageCommonMapArray. Updates by string or string list are passed to the parent's
 * update_scalarIndex and update_listIndex helpers. The override hooks at the end tell those
 * inherited helpers how to read an index, turn it into a key and report a bad one.
 */
package com.torneno.core.expr.portable.storage;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.RecordField;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.UpdateMode;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.portable.Condense;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.tree.Select;
import com.torneno.core.util.PortableArrayUtils;
import com.torneno.exceptions.OperationNullException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.List;

public final class StorageImmutableDictionaryArray extends StorageCommonMapArray<ImmutableDictionary> {
  private static final long serialVersionUID = 1L;

  /**
   * One shared instance; the constructor is private, so getInstance is the only way to reach it.
   */
  private static final StorageImmutableDictionaryArray INSTANCE = new StorageImmutableDictionaryArray();

  private StorageImmutableDictionaryArray() {
    super("Map", "List of Map");
  }

  public static StorageImmutableDictionaryArray getInstance() {
    return INSTANCE;
  }

  @Override
  public StorageImmutableDictionary getComponentStorage() {
    return StorageImmutableDictionary.getInstance();
  }

  @Override
  public Class<ImmutableDictionary[]> getStorageClass() {
    return ImmutableDictionary[].class;
  }

  @Override
  public boolean isInstance(final Object o) {
    return (o instanceof ImmutableDictionary[]);
  }

  @Override
  public ImmutableDictionary[][] newArray(int size) {
    // Returns an outer array of the given size whose slots stay null until filled; each slot holds
    // one list of dictionaries.
    return new ImmutableDictionary[size][];
  }

  @Override
  protected Value doSelect(final Value<ImmutableDictionary[]> value,
                           final Select.SelectIndex[] indices,
                           final Value defaultValue,
                           final Session session,
                           final boolean isInsideSysRule) {
    // Only the first index is consumed at this level, and it goes through devariantIndex before
    // its type is tested, so the checks below see the normalized index rather than the raw select
    // index.
    final Value currentIndex = devariantIndex(indices[0].getIndexValue(), session);
    validateDoSelect(value, currentIndex, defaultValue, session);

    // Holds every index after the first, to be applied to this level's result. For indices [key,
    // 2], the remaining array is [2].
    final Select.SelectIndex[] remainingIndices = PortableArrayUtils.removeAtIndexInto(indices, 0, new Select.SelectIndex[indices.length - 1]);

    if (Type.STRING.equals(currentIndex.getType())) {
      final String stringIndex = (String) currentIndex.getValue();
      return doSelect_stringIndex(value, stringIndex, remainingIndices, defaultValue, session, isInsideSysRule);
    }

    if (Type.LIST_OF_STRING.equals(currentIndex.getType())) {
      final List<String> listIndex = Arrays.asList((String[]) currentIndex.getValue());
      return doSelect_stringListIndex(value, listIndex, remainingIndices, defaultValue, session, isInsideSysRule);
    }

    // The record field becomes its stored string form, so it finds the same entry as a string key
    // holding that form.
    if (Type.RECORD_FIELD.equals(currentIndex.getType())) {
      final RecordField recordField = (RecordField) currentIndex.getValue();
      final String recordFieldStringKey = RecordField.getStoredForm(recordField.getRecordTypeUuid(), recordField.getUuid(), recordField.getRelationshipPath());
      return doSelect_stringIndex(value, recordFieldStringKey, remainingIndices, defaultValue, session, isInsideSysRule);
    }

    // Other index types, such as integers, reach the parent with the full original indices array,
    // not remainingIndices.
    return super.doSelect(value, indices, defaultValue, session, isInsideSysRule);
  }

  /**
   * Runs the single-key select once per key and gathers each per-key list as one element of a list
   * of variants. With two dictionaries and keys [a, b], the result has two elements: the condensed
   * a values from both dictionaries, then the b values.
   */
  private Value doSelect_stringListIndex(final Value<ImmutableDictionary[]> value,
                                 final List<String> listIndex,
                                 final Select.SelectIndex[] remainingIndices,
                                 final Value defaultValue,
                                 final Session session,
                                 final boolean isInsideSysRule) {
    final int length = listIndex.size();
    final Variant[] results = new Variant[length];

    // The default is used inside the loop only when nothing follows this index. Otherwise misses
    // become typed nulls there, and the default is handed to the outer select of the remaining
    // indices.
    final Value tempDefaultValue = (remainingIndices.length == 0) ? defaultValue : null;
    final Select.SelectIndex[] emptyArray = new Select.SelectIndex[0];

    int index = 0;
    for (final String stringIndex : listIndex) {
      final Value selectedValue = doSelect_stringIndex(value, stringIndex, emptyArray, tempDefaultValue, session, isInsideSysRule);
      // A result that is already a Variant is stored as is, so it is not wrapped a second time.
      results[index++] = (selectedValue instanceof Variant) ? (Variant) selectedValue : new Variant(selectedValue);
    }

    return Type.LIST_OF_VARIANT.valueOf(results).select(remainingIndices, defaultValue, session, isInsideSysRule);
  }

  @Override
  protected Value doSelect_stringIndex(final Value<ImmutableDictionary[]> value,
                                       final String stringIndex,
                                       final Select.SelectIndex[] remainingIndices,
                                       final Value defaultValue,
                                       final Session session,
                                       final boolean isInsideSysRule) {
    final ImmutableDictionary[] immutableDictionaries = value.getValue();
    // A missing default becomes a typed null, so every slot of results is filled and no entry is
    // ever a Java null.
    final Value defaultOrNullValue = (defaultValue == null) ? Type.NULL.valueOf( null) : defaultValue;
    final Value[] results = new Value[immutableDictionaries.length];

    for (int i = 0; i < immutableDictionaries.length; i++) {
      // A null dictionary and a missing key are treated alike; both fall back to the default or
      // null below.
      final Value result = (immutableDictionaries[i] == null) ? null : immutableDictionaries[i].get(stringIndex);
      results[i] = (result == null) ? defaultOrNullValue : result;
    }

    // Results keep one entry per dictionary, in input order. RETAIN_STRUCTURE is passed to
    // condenseList before the remaining indices are applied.
    return Condense.condenseList(results, session, Condense.CondenseMode.RETAIN_STRUCTURE).select(remainingIndices, defaultValue, session, isInsideSysRule);
  }

  @Override
  protected Value doUpdate_StringIndex(final Value value,
                                       final String stringIndex,
                                       final Value[] remainingIndices,
                                       final Value assignValue,
                                       final UpdateMode updateMode,
                                       final Session session) {
    return update_scalarIndex(value, stringIndex, remainingIndices, assignValue, updateMode, session);

  }

  @Override
  protected Value doUpdate_StringListIndex(final Value value,
                                           final String[] listIndex,
                                           final Value[] remainingIndices,
                                           final Value assignValue,
                                           final UpdateMode updateMode,
                                           final Session session) {
    return update_listIndex(value, listIndex, remainingIndices, assignValue, updateMode, session);
  }

  @Override
  protected Value getCurrentIndex(final Value<ImmutableDictionary[]> value,
                                  final Value[] idx,
                                  final Session session,
                                  final StorageCommonMap.MapOperationType operationType) {
    // Only the first index is used; the operation type does not affect the result.
    return devariantIndex(idx[0], session);
  }

  @Override
  protected Value getIndexValue(Object index) {
    // The index must be a String; any other object fails the cast with a ClassCastException.
    return Type.STRING.valueOf((String) index);
  }

  @Override
  protected RuntimeException getInvalidIndexException(final Value<ImmutableDictionary[]> value,
                                                      final Value currentIndex,
                                                      final Session session,
                                                      final StorageCommonMap.MapOperationType mapOperationType) {
    // Raises the exception itself with the operation description, the list type and the index
    // type, instead of returning it to the caller.
    throw new ExpressionRuntimeException(ErrorCode.INVALID_MAP_OPERATION_INVALID_INDEX_TYPE,
        new Object[]{mapOperationType.getOperationDescription(), value.getType(), currentIndex.getType()});
  }

  @Override
  protected AbstractMap.SimpleEntry<String, Value[]> getKeyAndRemainingIndices(final ImmutableDictionary dictionary,
                                                                final Object index,
                                                                final Value[] remainingIndices,
                                                                final Session session) {
    // The index is used as the key unchanged, and the remaining indices are passed on as they came
    // in.
    return new AbstractMap.SimpleEntry<>((String) index, remainingIndices);
  }

  /**
   * Builds a new array with the given keys removed from every dictionary. Processing stops at the
   * first null element.
   */
  @Override
  protected Value deleteValueAtListIndex(final Value<ImmutableDictionary[]> value,
                                         final List<Object> listIndex,
                                         final Session session) {
    final ImmutableDictionary[] valueArray = value.getValue();
    final ImmutableDictionary[] updatedImmutableDictArray = new ImmutableDictionary[valueArray.length];
    for (int i = 0; i < valueArray.length; i++) {
      if (valueArray[i] == null) {
        // The reported position is 1-based: a null third element reports 3.
        throw new OperationNullException(ErrorCode.INVALID_MAP_ARRAY_OPERATION_INDEX_NULL_VALUE, StorageCommonMap.MapOperationType.DELETE.getOperationDescription(), getListTypeName(value, session), i + 1, getScalarTypeName(value, session));

      }
      // The keys are converted to a String array for deleteAll, and its result goes into the new
      // array rather than back into valueArray.
      updatedImmutableDictArray[i] = valueArray[i].deleteAll(listIndex.toArray(new String[0]));
    }
    return Type.LIST_OF_MAP.valueOf(updatedImmutableDictArray);
  }
}
