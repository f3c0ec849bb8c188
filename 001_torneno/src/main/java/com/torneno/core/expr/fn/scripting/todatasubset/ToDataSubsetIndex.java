package com.torneno.core.expr.fn.scripting.todatasubset;

import com.torneno.core.data.ValueFieldAddressable;
import com.torneno.core.expr.portable.Value;

/**
 * A minor utility for conditionally choosing a different scheme in which values are retrieved from
 * field-addressable values within toDataSubset.
 * <p>
 * It is used to give some variability between a LEGACY and a NEW strategy for
 * retrieving items from maps.
 */
public final class ToDataSubsetIndex {

 /**
  * The index text and its lookup strategy are fixed at construction; an instance never changes.
  */
 private final String value;
 private final FieldAddressableIndexStrategy strategy;

 private ToDataSubsetIndex(String value, FieldAddressableIndexStrategy strategy) {
  this.value = value;
  this.strategy = strategy;
 }

 /**
  * Static constructor used for creating indices that should only match if they exactly equal the value.
  *
  * @param value the index value
  * @return an index that does not attempt to match a subset of and contained value will return the value
  */
 public static ToDataSubsetIndex exactMatchIndex(String value) {
  // Each call makes a new strategy instance, and the strategy holds no state.
  return new ToDataSubsetIndex(value, new FieldAddressableIndexStrategy.ExactMatchIndexStrategy());
 }

 /**
  * Static constructor used for creating indices that match an index that contained the value.
  * It should be noted that in the case of duplicates, only the first value that matches is returned.
  *
  * @param value the index value
  * @return an index that does attempt to match a subset of a potential index
  */
 public static ToDataSubsetIndex containsMatchIndex(String value) {
  // This is used only for the segment after "searchResults" in getNestedIndices.
  return new ToDataSubsetIndex(value, new FieldAddressableIndexStrategy.ContainsMatchIndexStrategy());
 }

 /**
  * A null map gives a typed null under either strategy rather than an exception.
  */
 public Value getFromMap(ValueFieldAddressable value) {
  return getStrategy().get(value, get());
 }

 /**
  * These accessors are package-private, so outside callers only see getFromMap.
  */
 String get() {
  return value;
 }

 FieldAddressableIndexStrategy getStrategy() {
  return strategy;
 }
}
