package com.torneno.core.expr.portable.storage;

import com.torneno.core.data.Record;
import com.torneno.core.expr.UpdateMode;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.portable.NullExpansion;
import com.torneno.core.expr.portable.PropertyDescriptor;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.tree.Select;
import com.torneno.exceptions.InvalidIndexException;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

/**
 * Array of {@link com.torneno.core.data.Record Records}.
 */
public final class StorageRecordArray extends StorageFieldAddressableArray<Record> {
  
  private static final long serialVersionUID = 1L;

  private static final StorageRecordArray INSTANCE = new StorageRecordArray();
  private static boolean IGNORE_CASE = false;
  
  private StorageRecordArray() {
  }
  
  public static StorageRecordArray getInstance() {
    return INSTANCE;
  }

  /**
   * @see com.torneno.core.expr.portable.storage.StorageArray#getComponentStorage()
   */
  @Override
  public StorageRecord getComponentStorage() {
    return StorageRecord.getInstance();
  }

  /**
   * @see com.torneno.core.expr.portable.storage.StorageAtom#getStorageClass()
   */
  @Override
  public Class getStorageClass() {
    return Record[].class;
  }

  /* (non-Javadoc)
   * @see com.torneno.core.expr.portable.storage.StorageArray#getMemoryWeight(java.lang.Object)
   */
  @Override
  public long getMemoryWeight(Record[] storageValue) {
    if (storageValue == null || storageValue.length == 0) {
      return 0;
    } else{
      StorageRecord componentStorage = getComponentStorage();
      long weight = 0;
      for(Record record:storageValue){
        weight = weight + componentStorage.getMemoryWeight(record);
      }
      return weight;
    }
  }

  /**
   * @see com.torneno.core.expr.portable.storage.StorageAtom#isInstance(java.lang.Object)
   */
  @Override
  public boolean isInstance(Object o) {
    return o instanceof Record[];
  }

  /**
   * @see com.torneno.core.expr.portable.storage.StorageArray#newArray(int)
   */
  @Override
  public Record[][] newArray(int size) {
    return new Record[size][];
  }


  /**
   * @see com.torneno.core.expr.portable.storage.Storage#getDefault()
   */
  @Override
  public Record[] getDefault() {
    return StorageRecord.EMPTY_ARRAY;
  }
  

  /**
   * Inserts the assigned value into the named property of each record in the array.
   */
  @Override
  protected Value doInsertAt(Value<Record[]> value, String stringIndex, Value[] remainingIndices, Value assignValue, Session session)
  {
    // Fills in the named property across the record array, growing and null-filling the storage
    // first, then writing the updated field values back into copies of the records.
    Type<Record[]> type = value.getType();
    assignValue = getEffectiveAssignValue(assignValue, stringIndex, type, session);
     
    // Get the list of values to put in the property
    Object[] assignValueObject = (Object[])assignValue.getValue();
    
    // Get the storage for the value (Record[])
    Record[] array = allocateStorageValue(value.getValue(), assignValueObject.length);
    

    Type typeOf = type.typeOf();
    PropertyDescriptor[] iprops = typeOf.getDatatype().getInstanceProperties();
    if (iprops == null || iprops.length == 0) {
      throw cannotIndexPropertyException(stringIndex, type);
    }
    

    // Get the default record type and substitute for nulls
    Value<Record> defaultRecordValue = getDefault(typeOf, iprops);
    
    // Update all nulls with the default value for this record type (up to max length of sparse array)
    int length = convertNullsToDefaults(defaultRecordValue, array, assignValueObject.length);

    // Figure out the index of the property that is going to be updated
    int index = getPropertyIndex(stringIndex, type, iprops);
    
    // This is the type of the property being updated.
    Type inner_typeof = iprops[index].getType();
    
    if (inner_typeof == null) {
      throw cannotIndexPropertyException(stringIndex, type);
    }

    Type list_inner_typeof = inner_typeof.listOf();
    if(list_inner_typeof == null){
      throw new IllegalArgumentException("Cannot derive list type from " +  inner_typeof +
          " in which to store data of type " + assignValue.getType());
    }
    
    // Iterate all the records and update the given property with the appropriate value.
    value = type.valueOf(array) // Passing the type but actual storage of updated array.
                    // merge=NULL for all instances, i.e. insert just as if it were not a merge. 
                    .insert(remainingIndices, defaultRecordValue, session, NullExpansion.NULL);
                                  
    // Get the final updated array all ready to modify the property fields of each record.
    Record[] updatedArray = value.getValue();
    
    // Create a new array all ready to hold the updated fields, limited to this length.
    Object[] dig = inner_typeof.newArray(length);
    
    // The loop reads updatedArray up to the length from convertNullsToDefaults, so every slot read
    // here is one that was given the default.
    if(updatedArray.length > 0){
      for(int i=0;i<length;i++){
        dig[i] = updatedArray[i].getAtIndex(index);
      }
    }
    
    // The current field values form a list of the property's type, so the assigned value is
    // applied with the same remaining indices as the records.
    Value updatedAssignValue = list_inner_typeof
                    .valueOf(dig)
                    .update(session, assignValue, remainingIndices);
    
    // Get the array of updated properties
    final Object assignValueArray = list_inner_typeof.cast(updatedAssignValue, session).getValue();
    
    // Link up the updated property back to copies of the Record instances to create a completely updated 
    // array.
    updatedArray = convertToCorrectType(index, updatedArray, (Object[])assignValueArray);

    // Return a new Value to contain the Record[].
    return type.valueOf(updatedArray);    
  }

  /**
   * Returns a list of records with the given property set from the assigned values.
   * Doesn't actually update the incoming arrays, only returns a new copy.
   * @param index index of the property to set
   * @param updatedArray records to copy
   * @param assignValueArray values for the property
   * @return the updated copy, or updatedArray itself when nothing is assigned
   */
  private Record[] convertToCorrectType(int index, Record[] updatedArray, Object[] assignValueArray) {
    if(updatedArray.length > 0 && assignValueArray != null){
      // The clone is shallow, but each slot is replaced by the record returned from setStorage, so
      // the records in updatedArray are not the ones written.
      Record[] targetArray = updatedArray.clone();
      for(int i=0;i<assignValueArray.length;i++){
        targetArray[i] = updatedArray[i].setStorage(index, assignValueArray[i]);
      }
      return targetArray;
    } else{
      // Nothing to assign, so return the array as it is instead of copying it.
      return updatedArray;
    }
  }
  
  /**
   * Get a Value containing the default of the record type.
   * @param typeOf
   * @param iprops
   * @return
   */
  private Value<Record> getDefault(Type typeOf,
      PropertyDescriptor[] iprops) {
    // Get the default.
    Value<Record> def = typeOf.getDefault();
    
    // if the default is null (or is broken), just make a record with all nulls
    // within it.
    if(def == null || def.isNull()){
      // The fallback record has one null slot per instance property, so property indices stay
      // valid against it.
      def = typeOf.valueOf(new Record(typeOf, new Object[iprops.length]));
    }
    return def;
  }

  /**
   * Iterate through the data record data structure and get the default values into each
   * and every record instance, should the instance come across as null.
   * 
   * Returns the limit at the farthest extent of the sparse array.
   * 
   * @param defaultRecordValue
   * @param array
   * @param assignValueObjectLength
   */
  private int convertNullsToDefaults(Value<Record> defaultRecordValue,
      Record[] array, int assignValueObjectLength) {
    // Only slots below min(array length, assigned length) get the default. For example, 4 slots
    // and 5 values fill slots 0 to 3, and any null past that limit stays null.
    int length = Math.min(array.length, assignValueObjectLength);
    for (int i = 0; i < length; i++) {
      if (array[i] == null) {
        array[i] = defaultRecordValue.getValue();
      }
    }
    return length;
  }

  /**
   * Allocate a new array at least as long as the existing one and
   * copy the existing array into it.  The storage array is used to make 
   * manipulating the array easier.
   * 
   * @param storageValue
   * @param assignValueObjectLength
   * @return
   */
  private Record[] allocateStorageValue(Record[] storageValue, int assignValueObjectLength) {
    // The length of the array is the max(current length, assigned length).
    int existingLength = (storageValue != null)?(storageValue.length):(0);
    // The length is max(existing, assigned): one slot a value. For example, 2 existing records with
    // 5 assigned values gives 5 slots, and no records with 0 values gives 0. The storage value
    // itself is copied, never mutated.
    int length = Math.max(existingLength, Math.max(0, assignValueObjectLength));
    Record[] temp = new Record[length];
    if (storageValue != null) {
      System.arraycopy(storageValue, 0, temp, 0, existingLength);
    }
    
    return temp;
  }

  /**
   * Get the index of the property, falling back to the lower-cased name.
   * @param stringIndex
   * @param type of the record types we are inserting
   * @param iprops properties of the record type.
   * @return the property index
   */
  private int getPropertyIndex(String stringIndex,
      Type<Record[]> type, PropertyDescriptor[] iprops) {
    int i;
    int index = -1;
    int length = iprops.length;
    for (i = 0; i < length; i++) {
      // An exact name match wins. Otherwise the lower-cased name is tried, and a case-insensitive
      // match is used only while IGNORE_CASE is true. Unlike getIndex, "Name" can then match only
      // a property named exactly "name".
      if (iprops[i].getName().equals(stringIndex)) {
        // Found index
        index = i;
        break;
      }
    }
    
    
    // If that didn't work, lower-case the index.
    if (index < 0) {
      String foldedName = stringIndex.toLowerCase();
      for (i = 0; i < length; i++) {
        if (iprops[i].getName().equals(foldedName)
            || IGNORE_CASE && iprops[i].getName().equalsIgnoreCase(foldedName)) {
          index = i;
          break;
        }
      }
    }

    if (index < 0) {
      throw cannotIndexPropertyException(stringIndex, type);
    }
    
    return index;
  }

  /**
   * <p>Selects a property from every record in the array:</p>
   * 
   * <ul>
   * <li>if the string-index is a valid property name, build a list of that property
   * from each record (null for null records) and apply the remaining indexes to it.</li>
   * <li>otherwise, select from the special properties.</li>
   * </ul> 
   */
  @Override
  protected Value doSelect_stringIndex(Value<Record[]> value, String stringIndex, Select.SelectIndex[] remainingIndices, Value defaultValue,
      Session session, boolean isInsideSysRule) {
    
    Type elementType = value.getType().typeOf();
    PropertyDescriptor[] iprops = elementType.getDatatype().getInstanceProperties();
    // Types without instance properties, and names that match none, go to the special properties
    // instead of failing.
    if (iprops == null || iprops.length <= 0)
      return doSelect_fromSpecialProperties(value, stringIndex,remainingIndices, defaultValue, session, isInsideSysRule);
    
    int index = StorageRecord.findPropertyIndexSelect(stringIndex, iprops);
    if (index < 0)
      return doSelect_fromSpecialProperties(value, stringIndex, remainingIndices, defaultValue, session, isInsideSysRule);
    
    PropertyDescriptor p = iprops[index];
    Type sliceType = p.getType();
    Type listOfSliceType = sliceType.listOf();
    // A null list type means the field is itself a list, so one list per record cannot be
    // flattened into a single list. The default-value fallback is signalled before throwing.
    if (listOfSliceType == null) {
      Storage.FallbackToDefault.signalIfNotNull(defaultValue);
      throw new IllegalArgumentException("Cannot index \"" + stringIndex +
          "\" because it is an array type (" + sliceType.getDescription() +
          "). Only fields with scalar types can be indexed from an array.");
    }
    
    int length = value.getLength();
    Object[] result = sliceType.newArray(length);
    for (int j = 0; j < length; j++) {
      Object item = value.getElementAt(j);
      Record record = (Record) item;
      // A null record gives a null slot, so the result always has the array's length. For example,
      // [a, null, c] selecting "x" gives [a.x, null, c.x].
      item = record != null ?  record.getAtIndex(index) : null;
      result[j] = item;
    }
    return listOfSliceType.valueOf(result).select(remainingIndices, defaultValue, session, isInsideSysRule);
  }
  
  @Override
  protected Value doUpdate_StringIndex_ForList(Value value, String stringIndex, Value[] idx, Value assignValue, UpdateMode updateMode, Session session)
      throws InvalidTypeException {
    Type type = value.getType();
    
    Type typeOf = type.typeOf();
    
    // UI-typed records may only be updated in modes that allow component updates.
    if (!updateMode.canUpdateComponents() && typeOf.isUI())
      throw new ExpressionRuntimeException("Values of type " + typeOf + " cannot be updated.");
    PropertyDescriptor[] iprops = typeOf.getDatatype().getInstanceProperties();
    if (iprops == null || iprops.length == 0)
      throw new InvalidIndexException(stringIndex,type);
    
    int index = getIndex(iprops, stringIndex, type);
    
    // This is the type of the property being updated.
    Type inner_typeof = iprops[index].getType();
    
    if (inner_typeof == null)
      throw new InvalidIndexException(stringIndex,type);
    
    Type list_inner_typeof = inner_typeof.listOf();
    if (list_inner_typeof == null)
      throw new IllegalArgumentException("Cannot derive list type from " +  inner_typeof +
          " in which to store data of type " + assignValue.getType());
    
    
    // Get the default.
    Value<com.torneno.core.data.Record> def = typeOf.getDefault();
    
    // if the default is null (or is broken), just make a record with all nulls
    // within it.
    if(def == null || def.isNull()){
      def = typeOf.valueOf(new com.torneno.core.data.Record(typeOf, new Object[iprops.length]));
    }
    

    
    Record[] array = (Record[]) value.getValue();
    if (array == null)
      array = new Record[0];
    else
      array = array.clone();
    int length = array.length;
    for (int i = 0; i < length; i++) {
      if (array[i] == null) {
        array[i] = def.getValue();
      }
    }
    
    if(length > 0){
      Object[] dig = inner_typeof.newArray(length);
      for(int i=0;i<length;i++){
        dig[i] = array[i].getAtIndex(index);
      }
      assignValue = list_inner_typeof.valueOf(dig).update(idx, assignValue, updateMode, session);
      final Object[] assignValueArray = (Object[])assignValue.getValue();
      if (assignValueArray != null) {
        // In this mode the whole assigned list, cast to the property's type, goes into every
        // record's field instead of one element per record.
        if (updateMode.incorrectUpdatesForRecordsWithListsOnTheRhs()) {
          // set the whole assigned value into the property of every record
          Object assignValueOfInnerTypeOf = inner_typeof.castStorage(assignValue, session);
          for (int i = 0;i < length;i++)
            array[i] = array[i].setStorage(index, assignValueOfInnerTypeOf);
        } else {
          Type assignValueTypeOf = assignValue.getType().typeOf();
          // Element-wise assignment stops at the shorter side. For example, 3 records and 2
          // assigned values update records 0 and 1, and record 2 keeps its field.
          int targetLength = Math.min(length, assignValueArray.length);
          for (int i = 0;i < targetLength;i++) {
            Object assignValueElement = assignValueArray[i];
            Value valueElement = assignValueTypeOf.valueOf(assignValueElement);
            Object valueElementOfInnerTypeOf = inner_typeof.castStorage(valueElement, session);
            array[i] = array[i].setStorage(index, valueElementOfInnerTypeOf);
          }
        }
      }
      
    }
    
    return type.valueOf(array);
  }
  
  private int getIndex(PropertyDescriptor[] iprops, String oname, Type type) {
    int index = -1;
    for (int i = 0; i < iprops.length; i++) {
      if (iprops[i].getName().equals(oname)) {
        index = i;
        break;
      }
    }
    
    // The second pass uses equalsIgnoreCase, so lower-casing first does not change which property
    // matches.
    String name = oname.toLowerCase();
    if (index < 0) {
      for (int i = 0; i < iprops.length; i++)
        if (iprops[i].getName().equalsIgnoreCase(name)) {
          index = i;
          break;
        }
    }
    if (index < 0)
      throw new InvalidIndexException(oname,type);

    return index;
    
  }
}
