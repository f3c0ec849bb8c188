package com.torneno.core.expr.fn.scripting.todatasubset;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.ValueFieldAddressable;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Arrays;

/**
 * Strategy interface for getting child values from a {@link ValueFieldAddressable}.
 */
interface FieldAddressableIndexStrategy {
 /**
  * For field-addressable Appian values, this method will look up child values recursively to return the value.
  *
  * @param value a field-addressable Appian {@link Value}
  * @param index a string-based index to look up the child value with
  * @return a valid child {@link Value}
  */
 Value get(ValueFieldAddressable value, String index);

 /**
  * This is the LEGACY strategy. It is used in cases where the exact name
  * of the parent name is provided.
  */
  public static class ExactMatchIndexStrategy implements FieldAddressableIndexStrategy {
  @Override
  public Value get(ValueFieldAddressable value, String index) {
   // A null parent yields a typed null value instead of throwing, so a missing level in a path
   // stays null for the next index.
   return value == null ? Type.NULL.nullValue() : value.getValue(index);
  }
 }

 /**
  * This is the NEW strategy. It is used in cases where there is uncertainty of
  * the exact name of the parent name is provided. However, it should contain
  * the UUID of a fieldReference
  */
  public static class ContainsMatchIndexStrategy implements FieldAddressableIndexStrategy {
  @Override
  public Value get(ValueFieldAddressable value, String index) {
   // Only dictionaries expose their keys here, so every other field-addressable value falls back
   // to exact lookup.
   if (value instanceof ImmutableDictionary) {

    String[] keys = ((ImmutableDictionary) value).getKeys();
    // This takes the first key, in key order, that contains the index. With no such key, the raw
    // index is used, so the lookup behaves like an exact match.
    String indexValue
     = Arrays.stream(keys)
     .filter(key -> key.contains(index))
     .findFirst()
     .orElse(index);

    return value.getValue(indexValue);
   } else if (value == null) {
    return Type.NULL.nullValue();
   } else {
    return value.getValue(index);
   }
  }
 }
}
