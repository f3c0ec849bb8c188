package com.torneno.core.util;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.type.AppianTypeLong;

import java.util.Set;

public interface FluentFieldAddressable {
  /**
   * The factory's constructor is private, so this is its only instance.
   */
  FluentFieldAddressableFactory FACTORY = new FluentFieldAddressableFactory();

  /**
   * Returns a {@link Value} containing key's value.
   *
   * @param key
   * @return field value at key
   */
  Value<?> get(String key);

  /**
   * Modifies the FluentFieldAddressable.
   *
   * @param key
   * @param value
   */
  FluentFieldAddressable put(String key, Value<?> value);

  /**
   * Render the content into a Value
   *
   * @return a {@code Value} containing the data
   */
  Value<?> toValue();

  /**
   * Returns a set of field keys
   *
   * @return The keys
   */
  Set<String> keySet();

  /**
   * Factory for {@code FluentFieldAddressable} objects.
   */
  final class FluentFieldAddressableFactory {
    private FluentFieldAddressableFactory() {}

    /**
     * Creates a {@code FluentDictionary} or {@code FluentRecord} instance, based on the type.
     *
     * @param type
     *          The type
     * @return a {@code FluentFieldAddressable} object of the appropriate type
     * @throws NullPointerException
     *           if type is {@code null}
     * @throws IllegalArgumentException
     *           if the type is not FieldAddressable
     */
    public FluentFieldAddressable create(Type type) {
      PortablePreconditions.checkNotNull(type);
      // Dictionary is tested before record types. Any other type throws IllegalArgumentException.
      if (type.equals(Type.DICTIONARY)) {
        return FluentDictionary.create();
      }
      
      if (type.getDatatype().isRecordType()) {
        return FluentRecord.create(type);
      }
      
      throw createInvalidTypeArgumentException(type);
    }

    /**
     * Creates a {@code FluentFieldAddressable} object from an existing Value and returns it.
     *
     * @param value
     *          The Value that contains a Dictionary or Record
     * @return a {@code FluentFieldAddressable} object of the appropriate implementation
     * @throws NullPointerException
     *           if value is {@code null}
     * @throws IllegalArgumentException
     *           if the value is not FieldAddressable
     */
    public FluentFieldAddressable create(Value<?> value) {
      PortablePreconditions.checkNotNull(value);
      // The choice depends on getRuntimeValue(), not on the declared type of value.
      Value runtimeValue = value.getRuntimeValue();

      if (runtimeValue.getLongType().equals(AppianTypeLong.DICTIONARY)) {
        return FluentDictionary.fromExistingDictionary(runtimeValue);
      }
      
      if (runtimeValue.getType().getDatatype().isRecordType()) {
        return FluentRecord.create(runtimeValue);
      }
      
      throw createInvalidTypeArgumentException(runtimeValue.getType());
    }

    /**
     * Returned rather than thrown, so callers write throw at the point of failure.
     */
    private IllegalArgumentException createInvalidTypeArgumentException(Type type) {
      return new IllegalArgumentException("The storage type for " + type.getTypeName() + " is not a FieldAddressable.");
    }
  }
}
