/*
 * Narrows StructureType to one known value. The type passed up is the value's own type,
 * isValueOnly always answers true, and getValue returns the value.
 */
package com.torneno.core.structure;

import com.torneno.core.expr.portable.Value;

import java.util.Objects;

/**
 * Known to be exactly one value, so also of that value's type.
 */
public class StructureValue extends StructureType {

  private final Value value;

  /**
   * A null value fails here on getType().
   */
  public StructureValue(Value value) {
    super(value.getType());
    this.value = value;
  }

  @Override
  public boolean isValueOnly() {
    return true;
  }

  @Override
  public Value getValue() {
    return value;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("StructureValue {")
      .append("value=").append(value)
      .append("}");
    return sb.toString();
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof StructureValue)) {
      return false;
    }
    // The parent's check requires the types to match before the values are compared with
    // Objects.equals.
    if (!super.equals(o)) {
      return false;
    }
    StructureValue other = (StructureValue) o;
    return Objects.equals(value, other.value);
  }

  @Override
  public int hashCode() {
    // Adds the value's hash to the type's hash; equal objects have equal types and equal values,
    // so their sums agree.
    return super.hashCode() + Objects.hashCode(value);
  }
}
