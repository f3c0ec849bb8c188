package com.torneno.core.util;

import com.torneno.core.data.Dictionary;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.fn.ref.Devariant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.stream.IntStream;
import java.util.stream.Stream;

/**
 * Provides {@code getAtKey} and {@code getAtIndex} methods which make in-memory navigation of appian objects easier.
 * <p>
 * This first argument of the private constructor is called contents. Contents always has the following properties:
 * 1: Typed: contents is a value which has a type as well as an appian storage value.
 * 2: Devariant: contents is never VARIANT type. Instead it will be the inner type if contents was VARIANT.
 * </p>
 * <p>
 * This creates a type invariant which helps simplify implementation.
 * </p>
 */
public final class FluentReadOnlyValue {

  private final Value<?> contents;

  /**
   * Factory function to create a FluentReadOnlyValue with the given contents.
   *
   * @param value - The contents to be used with the created FluentReadOnlyValue
   * @return a new FluentReadOnlyValue wrapping the given value.
   */
  public static FluentReadOnlyValue of(Value<?> value) {
    PortablePreconditions.checkArgument(value != null);
    return new FluentReadOnlyValue(Devariant.devariant(value));
  }

  private FluentReadOnlyValue(Value<?> contents) {
    this.contents = contents;
  }

  /**
   * If the current contents are either a Record, Map, or Dictionary the value getAtKey will
   *  get the value which is associated with the given key.
   * If the key does not exist it will instead get a value of type Null.
   * Examples:
   *   Value<Record> has type VARIANT
   *     and the inner value says that it has the value 5 being stored under the key "foo".
   *   Calling getAtKey("foo") will return a value of type INTEGER storing 5.
   *
   *   Value<ImmutableDictionary> does not have a key "bar"
   *     Calling getAtKey("bar") will return a value of type NULL.
   *
   *   Value<ImmutableDictionary> has no value inside and so is NULL type
   *     Calling getAtKey("fizz") will return a value of type NULL.
   *
   *   Value<List> has a type other than one of RECORD, MAP, or DICTIONARY.
   *     Calling getAtKey("buzz") will throw an error
   * @param key - the key at which to get a value
   * @return a value of unknown type requiring runtime devariant and instance casting.
   */
  public FluentReadOnlyValue getAtKey(String key) {
    Type<?> valueFoundation = contents.getType().getFoundation();
    if (Type.NULL.equals(contents.getType())) {
      // No value inside, so every key resolves to a value of type NULL
      return this;
    } else if (Type.RECORD.equals(valueFoundation)) {
      final com.torneno.core.data.Record recordContents = (com.torneno.core.data.Record) contents.getValue();
      return FluentReadOnlyValue.of(recordContents.getValue(key));
    } else if (Type.MAP.equals(valueFoundation)) {
      final ImmutableDictionary map = (ImmutableDictionary) contents.getValue();
      return FluentReadOnlyValue.of(map.get(key));
    } else if (Type.DICTIONARY.equals(valueFoundation)) {
      final Dictionary dictionary = (Dictionary) contents.getValue();
      return FluentReadOnlyValue.of(dictionary.get(key));
    } else { // We got neither a Record, Map, nor Dictionary
      throw new ExpressionRuntimeException("Tried to call getAtKey on an unsupported type: " + valueFoundation);
    }
  }

  /**
   * If the current contents are a list the value getAtIndex will get the value stored at the given index.
   * If the index does not exist it will throw an IndexOutOfBoundsException.
   *
   * Examples:
   *   Value<String[]> has type String. Calling getAtIndex(1) will return a value of type String.
   *
   *   Value<Integer[]> has type Integer. Calling getAtIndex(2) will return the stored Integer value wrapped in a Value.
   *
   *   Value<String[]> has type String. Calling getAtIndex(10) will throw an IndexOutOfBoundsException.
   *
   * @param index - the index at which to get a value
   * @return a value of unknown type requiring runtime devariant and instance casting.
   */
  public FluentReadOnlyValue getAtIndex(int index) {
    final Type<?> type = contents.getType();
    if (!type.isListType()) {
      throw new ExpressionRuntimeException("Tried to call getAtIndex on a non-list type: " + type);
    }
    if (type == Type.LIST_OF_VARIANT) {
      // A list of variant stores Variant instances, which are already values
      final Variant[] array = (Variant[]) contents.getValue();
      return FluentReadOnlyValue.of(array[index]);
    }
    final Object[] array = (Object[]) contents.getValue();
    // Otherwise wrap the stored item in a value of the list's item type
    final Value<?> asValue = type.typeOf().valueOf(array[index]);
    return FluentReadOnlyValue.of(asValue);
  }

  private FluentReadOnlyValue getAt(Object keyOrIndex) {
    if (keyOrIndex instanceof String) {
      return getAtKey((String) keyOrIndex);
    } else if (keyOrIndex instanceof Integer) {
      return getAtIndex((Integer) keyOrIndex);
    } else {
      throw new IllegalArgumentException("Expected a key or index. Received: " + keyOrIndex);
    }
  }

  /**
   * Equivalent to contents.getType().isListType()
   * @return true if the contents are a list
   */
  public boolean isList() {
    return contents.getType().isListType();
  }

  /**
   * If this is a list, returns the number of items it contains.
   * If this is not a list, returns -1.
   *
   * @return the list size, or -1
   */
  public int getListSize() {
    if (isList()) {
      return contents.getLength();
    } else {
      return -1;
    }
  }

  /**
   * If this is a list, stream over the list's entries, otherwise stream over nothing.
   *
   * @return a stream of the list items
   */
  public Stream<FluentReadOnlyValue> streamListItems() {
    if (!isList()) {
      return Stream.of();
    } else {
      final IntStream intStream = IntStream.range(0, getListSize());
      return intStream.mapToObj(this::getAtIndex);
    }
  }

  /**
   * Delegates to getAtKey and getAtIndex to get at a deep key within the type or value.
   * Can be used to traverse into a Dictionary stored within a dictionary, or to get the string
   * at index 1 from a List<String> stored within a dictionary.
   *
   * @param firstKeyOrIndex the first key or index
   * @param additionalKeysOrIndices further keys or indices to apply in order
   * @return the value found at the end of the path
   */
  public FluentReadOnlyValue getAt(Object firstKeyOrIndex, Object... additionalKeysOrIndices) {
    FluentReadOnlyValue ret = getAt(firstKeyOrIndex);
    for (Object keyOrIndex : additionalKeysOrIndices) {
      ret = ret.getAt(keyOrIndex);
    }
    return ret;
  }

  /**
   * If you really need to be able to get a value typed Value object from this object.
   * Caution: Does not do any type checking of any kind.
   * @return the wrapped contents
   */
  public Value<?> asValue() {
    return this.contents;
  }

  /**
   * Delegate the appian Value object's toString.
   */
  @Override
  public String toString() {
    return this.contents.toString();
  }
}
