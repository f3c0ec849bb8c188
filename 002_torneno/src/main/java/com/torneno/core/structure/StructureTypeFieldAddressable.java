/*
 * Describes a value of a given type whose fields each carry their own structure, paired by
 * position with an array of index names. The constructor requires both arrays to be the same
 * length. Two instances are equal only if the parent type matches and both arrays match element by
 * element.
 */
package com.torneno.core.structure;

import com.torneno.core.Structure;
import com.torneno.core.expr.portable.Type;
import com.google.common.base.Objects;

import java.util.Arrays;

public class StructureTypeFieldAddressable extends StructureType {
  private final Structure[] fields;
  private final String[] indices; // Indices in which the fields are stored

  public StructureTypeFieldAddressable(final Type type, String[] indices, final Structure... field) {
    super(type);
    // The check keeps each field paired with its index name, so 2 indices with 3 fields are
    // rejected.
    if(indices.length != field.length) {
      throw new IllegalArgumentException("Cannot set indices and field length differently");
    }
    this.indices = indices;
    this.fields = field;
  }

  public Structure[] getFields() {
    return this.fields;
  }

  @Override
  public String toString() {
    return Objects.toStringHelper(this).add("fields", this.fields).toString();
  }

  @Override
  public boolean equals(final Object o) {
    if (!(o instanceof StructureTypeFieldAddressable)) {
      return false;
    }
    if (!super.equals(o)) {
      return false;
    }
    StructureTypeFieldAddressable that = (StructureTypeFieldAddressable) o;
    return (Arrays.equals(this.fields, that.fields)) && Arrays.equals(this.indices, that.indices);
  }

  @Override
  public int hashCode() {
    // The cast spreads the fields into the varargs call instead of wrapping the array as one
    // element, so the hash uses only the fields, which stays consistent with equals.
    return Objects.hashCode((Object[])this.fields);
  }
}
