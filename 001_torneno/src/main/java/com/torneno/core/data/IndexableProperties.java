/*
 * Maps property names to functions that compute a Value from a parameter object the caller
 * supplies; properties can be evaluated one at a time or all at once.
 */
package com.torneno.core.data;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;

public class IndexableProperties<T> {

  private final Map<String, Function<T, Value>> properties;

  public IndexableProperties(Map<String, Function<T, Value>> properties) {
    // Copies the given map, so later changes to it do not alter these properties.
    this.properties = new HashMap<>(properties);
  }

  /**
   * An unknown name throws IllegalArgumentException rather than returning null.
   */
  public Value getProperty(String index, T suppliedParameters) {
    Function<T, Value> valueFunction = properties.get(index);
    if (valueFunction == null) {
      throw new IllegalArgumentException("Invalid index " + index);
    }
    return valueFunction.apply(suppliedParameters);
  }

  /**
   * Returns a TreeMap, so entries are sorted by name, and any exception from a property function
   * yields the NULL null value for that name. The merge function is never used, since names from
   * the source map are already unique.
   */
  public Map<String, Value> getAllProperties(T suppliedParameters) {
    return properties.entrySet()
        .stream()
        .collect(Collectors.toMap(
            Map.Entry::getKey,
            entry -> {
              try {
                return entry.getValue().apply(suppliedParameters);
              } catch (Exception e) {
                // A failing property yields NULL instead of failing the whole call
                return Type.NULL.nullValue();
              }
            },
            (value1, value2) -> value1,
            TreeMap::new
        ));
  }

  /**
   * Same names and ordering, each mapped to the NULL null value without calling any function.
   */
  public Map<String, Value> getAllPropertiesWithNullValues() {
    return properties.entrySet()
        .stream()
        .collect(Collectors.toMap(
            Map.Entry::getKey,
            entry -> Type.NULL.nullValue(),
            (value1, value2) -> value1,
            TreeMap::new
        ));
  }
}
