package com.torneno.core.expr.bind.serialization;

/**
 * How one value is written in serialized bindings. The ordinal is written in the header of each
 * value, so the order of the constants must not change.
 */
enum SerializationMethod {
  /** A null value of a type. */
  NULL,
  /** A value whose storage is null. */
  STORAGE_NULL,
  /** A Java null, with no value at all. */
  TRUE_NULL,
  /** A value written earlier, referred to by its position. */
  POINTER,
  /** A value written whole, in its storage form. */
  ATOMIC,
  /** A value written as its parts, each a value itself. */
  COMPOSABLE
}
