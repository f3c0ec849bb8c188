/*
 * Supplies the shared behaviour for storages whose values are single scalars rather than lists.
 * Every element accessor throws, and getComponentStorage reports no component. Index operations
 * are either rejected or replayed on a one-element list. Deletes and inserts with one integer
 * index cast the value to the list form of its type and repeat the operation there, while integer
 * updates go to updateOnFormedList. A string-index select is the only select path that reaches a
 * lookup, through doSelect_fromSpecialProperties; integer and integer-list selects always fail.
 */
package com.torneno.core.expr.portable.storage;

import com.torneno.core.expr.UpdateMode;
import com.torneno.core.expr.portable.NullExpansion;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.tree.Select;
import com.torneno.core.util.PortableArrayUtils;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.util.List;

public abstract class StorageAtom<T> extends Storage<T> {
  private static final long serialVersionUID = 1L;

  @Override
  public Storage getComponentStorage() {
    // An atom has no per-element storage, so null is returned here, matching isList returning
    // false.
    return null;
  }

  @Override
  public boolean isList() {
    return false;
  }

  /**
   * These four accessors throw IllegalStateException for every input, since an atom has no
   * elements to read or write.
   */
  public T elementAt(Object array, int idx) {
    throw new IllegalStateException("Cannot use elementAt on atom");
  }

  public Object elementAtTypedValueStorage(Type expectedArrayType, Object array, int idx) {
    throw new IllegalStateException("Cannot use elementAtTypedValueStorage on atom");
  }

  public void setElementAtTypedValueStorage(Type expectedArrayType, Object array, int idx, Object value) {
    throw new IllegalStateException("Cannot use setElementAtTypedValueStorage on atom");
  }

  public void setElementAt(Object array, int idx, T value) {
    throw new IllegalStateException("Cannot use setElementAt on atom");
  }

  /**
   * Builds an array of abs(param) deep copies of the atom passed as list, so take(-3, v) and
   * take(3, v) both yield three copies, and zero yields whatever newArray(0) returns.
   */
  @SuppressWarnings("unchecked")
  @Override
  public T[] take(int param, Object list) {
    
    // MIN_VALUE cannot be negated below
    if(param == Integer.MIN_VALUE) {
      throw new IllegalArgumentException();
    }
    else if(param < 0) {
      param = -param;
    }
    
    T[] value = newArray(param);
    for(int i=0; i<param; i++) {
      // Each slot gets its own deepCopyOf result, so a mutable atom such as AtomicInteger is not
      // shared between slots.
      value[i] = deepCopyOf((T)list); 
    }
    return value;
  }

  @Override
  protected Value doDeleteAt(Type<T> currentType, T currentStorage, Value pv_currentIndex, ExtractedIndex currentIndex, Value[] remainingIndexes, Session session) {
    // A scalar has only one level, so any index beyond the current one is rejected; with two
    // indexes given, the message reports 1 level too many.
    if(remainingIndexes.length > 0) {
      throw new IllegalArgumentException("Invalid index: Cannot use more indexes than levels of value (" + remainingIndexes.length +
          " index level(s) too many)");
    }

    /*
     * Turn into a singleton array
     */
    
    Type listOfScalarType = currentType.listOf();
    // Because remainingIndexes is empty here, the target array has length 1 and holds only
    // pv_currentIndex, which then addresses the singleton list.
    Value[] newIndices = PortableArrayUtils.appendElementInto(remainingIndexes, pv_currentIndex,
        new Value[remainingIndexes.length + 1]);
    Value pv_currentValue = currentType.valueOf(currentStorage);
    // The atom is wrapped as a Value and cast to its list type, and the delete is carried out on
    // that list.
    return listOfScalarType.cast(pv_currentValue, session).delete(newIndices, session);
  }

  @Override
  protected Value doInsertAt(Value<T> typedValue, Value pv_currentIndex,
      ExtractedIndex currentIndex, Value[] remainingIndexes, Value pv_newItem,
      Session session) {
    if(remainingIndexes.length > 0) {
      throw new IllegalArgumentException("Invalid index: Cannot use more indexes than levels of value (" + remainingIndexes.length +
          " index level(s) too many)");
    }

    /*
     * Turn into a singleton array
     */
    Type<T> currentType = typedValue.getType();
    
    // A list-typed value is refused here; for a scalar type the insert is replayed on the cast
    // singleton list with NullExpansion.NULL.
    if (!currentType.isListType()) {
      Type listOfScalarType = currentType.listOf();
      Value[] newIndices = PortableArrayUtils.appendElementInto(remainingIndexes, pv_currentIndex,
          new Value[remainingIndexes.length + 1]);
      return listOfScalarType.cast(typedValue, session).insert(newIndices, pv_newItem, session, NullExpansion.NULL);
    }    
    else {
      throw new IllegalArgumentException("Invalid index: Cannot insert integer index from type " +
        currentType);
    }
  }

  @Override
  protected Value doSelect_stringIndex(Value<T> currentValue, String index, Select.SelectIndex[] remainingIndexes,
          Value defaultValue, Session session, boolean isInsideSysRule) {
    // A string index on an atom is served only from special properties, with the remaining indexes
    // and the default passed along unchanged.
    return doSelect_fromSpecialProperties(currentValue, index, remainingIndexes, defaultValue, session, isInsideSysRule);
  }

  @Override
  protected Value doSelect_integerScalarIndex(Value<T> currentValue, int index, Select.SelectIndex[] remainingIndexes,
          Value defaultValue, Session session, boolean isInsideSysRule) {
    // Any default value is handed to FallbackToDefault.signalIfNotNull before the type error is
    // thrown; the list-of-integer variant below does the same.
    FallbackToDefault.signalIfNotNull(defaultValue);
    throw new IllegalArgumentException("Invalid index: Cannot index type " + Type.INTEGER +
        " into type " + currentValue.getType());
  }

  @Override
  protected Value doSelect_integerListIndex(Value<T> currentValue, List<Integer> index, Select.SelectIndex[] remainingIndexes,
          Value defaultValue, Session session, boolean isInsideSysRule) {
    FallbackToDefault.signalIfNotNull(defaultValue);
    throw new IllegalArgumentException("Invalid index: Cannot index type " + Type.LIST_OF_INTEGER +
        " into type " + currentValue.getType());
  }


  @Override
  protected Value doUpdate_StringIndex(Value currentValue, String stringIndex,
                                       Value[] remainingIndexes, Value pv_assignValue,
                                       UpdateMode updateMode, Session session) throws InvalidTypeException
  {
    // Atoms have no named properties, so every string-index update fails whatever the UpdateMode.
    throw new IllegalArgumentException("Invalid index: Cannot index property '" + stringIndex +
        "' into type " + currentValue.getType());
  }
  
  /**
   * Both integer update variants ignore the index value itself and share doUpdate_integer, which
   * checks only the depth.
   */
  @Override
  protected Value doUpdate_integerListIndex(Value currentValue, Integer[] index,
                                            Value[] remainingIndexes, Value pv_assignValue,
                                            UpdateMode updateMode, Session session)
  {
    return doUpdate_integer(currentValue, remainingIndexes, pv_assignValue, updateMode, session);
  }
  
  @Override
  protected Value doUpdate_integerScalarIndex(Value currentValue, ExtractedIndex extractedIndex,
                                              Value[] remainingIndexes, Value pv_assignValue,
                                              UpdateMode updateMode, Session session)
  {
    return doUpdate_integer(currentValue, remainingIndexes, pv_assignValue, updateMode, session);
  }

  private Value doUpdate_integer(Value pv_array,
          Value[] remainingIndexes, Value pv_assignValue,
          UpdateMode updateMode, Session session) {
    if (remainingIndexes.length > 0) {
    throw new IllegalArgumentException(
        "Invalid index: Cannot use more indexes than levels of value ("
            + remainingIndexes.length + " index level(s) too many)");
    }
    // remainingIndexes is empty at this point, so updateOnFormedList receives no further levels to
    // descend.
    return updateOnFormedList(pv_array, remainingIndexes, pv_assignValue, updateMode, session);
  }
}
