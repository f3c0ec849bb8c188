/*
 * Collects Values in insertion order and builds a list Value from them. toValue() picks the array
 * element class from the items themselves. toValue(listTypeId) takes it from the member type of
 * the list type for that id. Both then copy each item's stored value into an array of that class,
 * wrapping non-Variant items when the array is a Variant[].
 */
package com.torneno.core.util;

import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;
import com.google.common.base.Preconditions;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FluentValueList implements Iterable<Value<?>>{
  private static final String PRECONDITION_IS_NOT_LIST_TYPE = "Precondition failure: %s (%s) is not a list.";
  private final List<Value<?>> values = new ArrayList<>();

  public static FluentValueList create(){
    return new FluentValueList();
  }

  public FluentValueList add(Value<?> item){
    values.add(item);
    return this;
  }

  public Value<?> toValue(){
    Value<?>[] array = values.toArray(new Value[0]);
    // With no items, getStorageValues returns an empty Object[] whatever class was chosen.
    return Type.LIST.valueOf(getStorageValues(array, getItemType(array)));
  }

  public Value<?> toValue(long listTypeId){
    // The id names the member type, and listOf gives its list type; the check rejects ids whose
    // listOf is not a list type.
    Type listType = Type.typeOf(Long.valueOf(listTypeId)).listOf();
    Preconditions.checkArgument(listType.isListType(),
        String.format(PRECONDITION_IS_NOT_LIST_TYPE, listType.getTypeName(), listType.getTypeId()));
    Value<?>[] array = values.toArray(new Value[0]);
    // Items are stored using the declared member type's storage class, not the classes of the
    // values themselves.
    return listType.valueOf(getStorageValues(array, getItemType(listTypeId)));
  }

  public void remove(int i){
    values.remove(i);
  }

  public Value<?> get(int i) {
    return values.get(i);
  }

  public int size() {
    return values.size();
  }

  public void clear(){
    values.clear();
  }

  @Override
  public Iterator<Value<?>> iterator() {
    return values.iterator();
  }

  /**
   * Repeats the list-type lookup of toValue(long), then reads the member type id from the list
   * datatype's typeof and returns that type's storage class.
   */
  private Class getItemType(long listTypeId) throws InvalidTypeException {
    Type listType = Type.typeOf(Long.valueOf(listTypeId)).listOf();
    Preconditions.checkArgument(listType.isListType(),
        String.format(PRECONDITION_IS_NOT_LIST_TYPE, listType.getTypeName(), listType.getTypeId()));
    Long itemType = listType.getDatatype().getTypeof();
    return Type.getType(itemType).getStorageClass();
  }


  private Object[] getStorageValues(Value<?>[] array, Class storageClass) {
    Preconditions.checkNotNull(array, "Parameter array should not be null.");
    // Returns early because newArrayOfItemType requires a non-empty array.
    if (array.length == 0) {
      return new Object[0];
    }
    Object[] result = newArrayOfItemType(array, storageClass);
    fillArrayWithStoredValues(array, result);
    return result;
  }

  /**
   * Calling getValue() on a value is not sufficient because there is special handling required to properly convert the value into storage. For example, the case that the declared member type is Any or a Variant needs special handling.
   */
  private void fillArrayWithStoredValues(Value<?>[] source, Object[] dest) {
    Preconditions.checkArgument(source != null && dest != null, "Precondition failure: source != null && dest != null was false.");
    Preconditions.checkArgument(source.length == dest.length, "Precondition failure: source.length == dest.length was false.");
    for (int i = 0; i < source.length; i++){
      // Wrapping depends on dest's runtime class. In a Variant[], a non-Variant item becomes new
      // Variant(item), while a Variant item contributes its getValue().
      boolean shouldWrapInVariant = dest.getClass() == Variant[].class && !source[i].getType().isVariant();
      if (shouldWrapInVariant) {
        // A Variant array needs each non-Variant value wrapped in a Variant.
        dest[i] = new Variant(source[i]);
      } else {
        dest[i] = source[i].getValue();
      }
    }
  }

  /**
   * Creates a new array of {@code itemType} with the same length as {@code array}.
   * @param array non-null, non-empty array of Values
   * @return non-null, non-empty array
   */
  private Object[] newArrayOfItemType(Value<?>[] array, Class itemType) throws NegativeArraySizeException{
    Preconditions.checkArgument(array != null && array.length > 0,
        "Precondition failure: array != null && array.length > 0,  was false.");
    // Array.newInstance builds an array of the element class; for example, String.class with three
    // items gives String[3]. Storing a value of any other class later throws ArrayStoreException.
    return (Object[])Array.newInstance(itemType, array.length);
  }

  private Class getItemType(Value<?>[] array){
    Preconditions.checkArgument(array != null, "Precondition failure: array != null was false.");
    if (array.length == 0){
      return Object.class;
    }
    // The first item's value class is the candidate, and any item whose exact class differs
    // switches the result to Variant. For example, [Long, Long] gives Long, but [Long, String]
    // gives Variant.
    Class type = array[0].getValue().getClass();
    for (int i = 1; i < array.length; i++){
      if (type != array[i].getValue().getClass()){
        return Variant.class;
      }
    }
    return type;
  }
}
