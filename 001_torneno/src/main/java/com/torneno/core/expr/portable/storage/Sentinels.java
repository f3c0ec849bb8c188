package com.torneno.core.expr.portable.storage;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

/**
 * A set of sentinels to be used in paths to signal additional metadata
 * about how to rebuild those paths from serialized data.
 */
public enum Sentinels {

  /**
   * Signals that the next element of the path describes a value inside of a variant or union type attribute.
   */
  DRILL_INTO_VARIANT_OR_UNION("*", 1D),

  /**
   * Signals that the next element of the path describes a value inside of a hidden attribute.
   */
  DRILL_INTO_HIDDEN_ATTRIBUTES("?", -1D);

  /**
   * A new String instance, so each sentinel's path is a distinct object from any equal string
   * literal.
   */
  private final String path; // value to be used in path when writing
  private final double serializedRepresentation; // value to be used in path when serializing, should be numeric
  private final Value value; // pre-cached Value for convenience

  Sentinels(String path, double serializedRepresentation) {
    this.path = new String(path);
    this.serializedRepresentation = serializedRepresentation;
    // Built from this.path, so this line must stay after the assignment above.
    this.value = Type.SENTINEL.valueOf(this.path);
  }

  public String path() {
    return path;
  }
  public Double serializedRepresentation() {
    return serializedRepresentation;
  }
  public Value asValue() {
    return value;
  }
}
