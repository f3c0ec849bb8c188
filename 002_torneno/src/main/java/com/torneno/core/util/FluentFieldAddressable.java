/*
 * Defines the shared get, put and toValue contract for field-addressable builders, plus a single
 * factory that picks the implementation. The factory maps the DICTIONARY type, or a value whose
 * runtime type is a dictionary, to FluentDictionary. Any record type goes to FluentRecord.
 * Everything else is rejected with IllegalArgumentException.
 */
package com.torneno.core.util;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.type.AppianTypeLong;
import com.google.common.base.Preconditions;

/**
 * Interface for Values that can support the get, put and toValue operations common to Records and Dictionaries. Intended
 * to be a common interface for FluentDictionary and FluentRecord.
 */
public interface FluentFieldAddressable {

    /**
     * Implementations differ on unknown keys: FluentDictionary returns null, while FluentRecord
     * throws IllegalArgumentException.
     */
    Value<?> get(String key);
    /**
     * Returns the builder so calls can be chained; FluentRecord changes itself in place and
     * rejects names that are not fields of its type.
     */
    FluentFieldAddressable put(String key, Value<?> value);
    Value<?> toValue();

    /**
     * Factory for creating FluentFieldAddressable instances from types or values.
     */
    public static final FluentFieldAddressableFactory FACTORY = new FluentFieldAddressableFactory();

    public final static class FluentFieldAddressableFactory {

      /**
       * The private constructor keeps FACTORY the only instance.
       */
      private FluentFieldAddressableFactory() {}

      // ********************************************************************************
      // Types
      // ********************************************************************************

      public FluentFieldAddressable create(Type type) {
        Preconditions.checkNotNull(type);
        // Dictionary is matched first, by equality with Type.DICTIONARY; only after that is the
        // datatype asked whether it is a record type.
        if (type.equals(Type.DICTIONARY)) {
          return FluentDictionary.create();
        }
        if (type.getDatatype().isRecordType()) {
          return FluentRecord.create(type);
        }
        throw createInvalidTypeArgumentException(type);
      }

      // ********************************************************************************
      // Values
      // ********************************************************************************
      public FluentFieldAddressable create(Value<?> value) {
        Preconditions.checkNotNull(value);
        // Both checks use the runtime value rather than the declared one, and that runtime value
        // is what gets wrapped.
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
       * Returned rather than thrown, so each caller's throw statement ends its method.
       */
      private IllegalArgumentException createInvalidTypeArgumentException(Type type) {
        return new IllegalArgumentException("The storage type for " + type.getTypeName() +
            " is not a FieldAddressable.");
      }
    }
}
