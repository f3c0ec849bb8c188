/*
 * Base array storage for elements that expose their fields as Values. The non-serializable,
 * non-externalizable and non-plugin checks share one scan. It wraps each element as a Value of the
 * component type and returns the first type the given check reports. streamDescendantValues
 * flattens the array into every field Value of every non-null element, each followed by that
 * field's own descendants.
 */
package com.torneno.core.expr.portable.storage;

import com.torneno.core.data.FieldAddressable;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Stream;

public abstract class StorageFieldAddressableArray<T extends FieldAddressable> extends StorageArray<T> {

  @Override
  public Optional<Type> getNonSerializableType(T[] values, Type<T[]> type) {
    return getTypeThatApplies(values, type, Value::getNonSerializableType);
  }

  @Override
  public Optional<Type> getNonExternalizableType(T[] values, Type<T[]> type) {
    return getTypeThatApplies(values, type, Value::getNonExternalizableType);
  }

  @Override
  public Optional<Type> getNonPluginType(T[] values, Type<T[]> type) {
    return getTypeThatApplies(values, type, Value::getNonPluginType);
  }

  private Optional<Type> getTypeThatApplies(T[] values, Type<T[]> type, Function<Value, Optional<Type>> hasType) {
    if (values == null) return Optional.empty();

    // Null elements are not skipped here: each is wrapped by valueOf and checked like any other,
    // and the scan stops at the first element whose check yields a type.
    for (T value: values) {
      Value singleValue = type.typeOf().valueOf(value);
      Optional<Type> optionalTypeThatApplies = hasType.apply(singleValue);
      if (optionalTypeThatApplies.isPresent()) {
        return optionalTypeThatApplies;
      }
    }
    return Optional.empty();
  }

  @Override
  @SuppressWarnings({"unchecked", "rawtypes"})
  public Stream<Value> streamDescendantValues(Value<T[]> value) {
    T[] fieldAddressableArray = value.getValue();
    if (fieldAddressableArray != null) {
      return Arrays.stream(fieldAddressableArray)
              .filter(Objects::nonNull)
              .flatMap(fieldAddressable -> fieldAddressable.getFieldsAsList().stream()
                      .flatMap(fieldAddressableValue -> Stream.concat(
                              Stream.of(fieldAddressableValue),
                              fieldAddressableValue.getType().getStorage().streamDescendantValues(fieldAddressableValue))));
    } else {
      return Stream.empty();
    }
  }
}
