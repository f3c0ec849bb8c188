package com.torneno.core.util;

import com.torneno.core.data.DefaultSession;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FluentValueList implements Iterable<Value<?>> {

  private static final String INVALID_VALUE_TYPE =
      "Can only create a %s from an existing list value, but the given value is of type %s (%s)";

  private static final String CLASS_NAME = FluentValueList.class.getSimpleName();

  private final List<Value<?>> values;

  public static FluentValueList create() {
    return new FluentValueList();
  }

  /**
   * Create a {@code FluentValueList} from an existing List Value.
   *
   * @param list
   *          the List Value
   * @return the FluentValueList backed by the existing Values
   * @throws IllegalArgumentException
   *           if the Value is not of List type
   */
  public static FluentValueList createFromExisting(Value<?> list) {
    Value<Object> runtimeList = list.getRuntimeValue();

    Type<Object> listType = runtimeList.getType();
    PortablePreconditions.checkArgumentFormat(listType.isListType(), INVALID_VALUE_TYPE,
        CLASS_NAME, listType.getTypeName(), listType.getTypeId());

    FluentValueList result = new FluentValueList();

    if (!Value.isNull(runtimeList)) {
      Type elementType = listType.typeOf();
      Object[] values = (Object[]) runtimeList.getValue();
      for (Object value : values) {
        result.add(elementType.valueOf(value));
      }
    }

    return result;
  }

  public FluentValueList() {
    values = new ArrayList<>();
  }

  /**
   * Adds a value to the end of the list.
   *
   * @param item
   *          the item to add to the end of the list
   * @return a reference to the modified FluentValueList so multiple calls to {@code add} can be
   *         chained
   */
  public FluentValueList add(Value<?> item) {
    values.add(item);
    return this;
  }

  /**
   * Obtain a {@code Value} instance containing a list created from the content of this instance.
   *
   * The item type of the constructed list is inferred from the content. If any items have
   * different types it is set as VARIANT, otherwise the item type is used. If the content is
   * empty, VARIANT is used.
   *
   * @return a Value instance
   */
  public Value<?> toValue() {
    Value<?>[] array = values.toArray(new Value[0]);
    return toValue(getItemType(array), array);
  }

  /**
   * Obtain a {@code Value} instance containing a list created from the content of this instance.
   *
   * The item type of the constructed list is set based on the given {@code listType}. If any items
   * don't match the {@code listType}, they are converted if possible.
   *
   * @param listType the list type
   * @return a Value instance
   */
  public Value<?> toValue(Type listType) {
    return toValue(listType, values.toArray(new Value[0]));
  }

  public Value<?> toValue(long listTypeId) {
    return toValue(Type.getType(Long.valueOf(listTypeId)));
  }

  private Value<?> toValue(Type listType, Value<?>[] array) {
    Type valueOfType = listType;
    if (!listType.isListType()) {
      valueOfType = listType.listOf();
    }

    return valueOfType.valueOf(getStorageValues(valueOfType, array));
  }

  /**
   * Removes the value at the specified position in this FluentValueList object.
   *
   * @param i
   *          the position of the value to remove
   * @see List#remove(int)
   */
  public void remove(int i) {
    values.remove(i);
  }

  /**
   * Returns the value at the specified position in this FluentValueList object.
   *
   * @param i
   *          the position of the value to return
   * @see List#get(int)
   */
  public Value<?> get(int i) {
    return values.get(i);
  }

  /**
   * Returns the number of values in this FluentValueList object.
   *
   * @see List#size()
   */
  public int size() {
    return values.size();
  }

  /**
   * Removes all values from this FluentValueList object.
   *
   * @see List#clear()
   */
  public void clear() {
    values.clear();
  }

  @Override
  public Iterator<Value<?>> iterator() {
    return values.iterator();
  }

  /**
   * Converts the given Values to an array of storage values to be used to construct a List Value.
   */
  private Object[] getStorageValues(Type listType, Value<?>[] array) {
    PortablePreconditions.checkNotNull(array, "Parameter array should not be null.");
    // Allocate an array of the list's item type
    Object[] result = listType.typeOf().newArray(array.length);
    fillArrayWithStoredValues(listType.typeOf(), array, result);
    return result;
  }

  /**
   * Get the storage values from the source Values.
   * While filling the destination array, the values are casted to the given destination item type.
   * <p>
   * Note: If the destination item type is VARIANT, and the source item type is specific, use
   * Variant as casting target. Since casting a value from a specific type to VARIANT type is just
   * putting the value into {@code Variant}, instead of using the valueOfType's castStorage method.
   * </p>
   * @param elementType the destination item type
   * @param source the source values
   * @param dest the array to fill
   */
  private void fillArrayWithStoredValues(Type elementType, Value<?>[] source, Object[] dest) {
    PortablePreconditions.checkArgument(source != null && dest != null,
        "Precondition failure: source != null && dest != null was false.");
    PortablePreconditions.checkArgument(source.length == dest.length,
        "Precondition failure: source.length == dest.length was false.");
    Object sourceElement;
    int length = source.length;
    for (int i = 0; i < length; i++) {
      if (Type.VARIANT.equals(elementType) && !source[i].getType().isVariant()) {
        sourceElement = new Variant(source[i]);
      } else if (!elementType.equals(source[i].getType())) {
        // need to do a cast
        sourceElement = elementType.castStorage(source[i], DefaultSession.getDefaultSession());
      } else {
        sourceElement = source[i].getValue();
      }
      dest[i] = sourceElement;
    }
  }

  /**
   * Get the type to use for an array of Values if the item type is not explicitly specified.
   * <p>
   * If the array contains at least one element, the type of the first element is used if all
   * elements have the same type, otherwise {@link Type#VARIANT} is used.
   * </p><p>
   * If the array contains no elements, {@link Type#VARIANT} is used.
   * </p>
   **/
  private Type getItemType(Value<?>[] array) {
    PortablePreconditions.checkArgument(array != null, "Precondition failure: array != null was false.");
    if (array.length == 0) {
      // Default to VARIANT like []
      return Type.VARIANT;
    }
    Type type = array[0].getType();
    for (int i = 1; i < array.length; i++) {
      if (!type.equals(array[i].getType())) {
        return Type.VARIANT;
      }
    }
    return type;
  }

}
