/*
 * A typed structure that keeps its fields as structures in one array and their names in a parallel
 * array, matched by position. The constructor requires equal lengths, so every field has a name
 * slot, even when that slot is null.
 */
package com.torneno.core.structure;

import com.torneno.core.Structure;
import com.torneno.core.expr.portable.Type;

import java.util.Arrays;

public class StructureTypeFieldAddressable extends StructureType {

  private final Structure[] fields;
  private final String[] indices;

  public StructureTypeFieldAddressable(Type type, String[] indices, Structure... field) {
    super(type);
    // Reading length on a null array throws NullPointerException here, so both arrays must be
    // non-null.
    if (indices.length != field.length) {
      throw new IllegalArgumentException("Cannot set indices and field length differently");
    }
    this.indices = indices;
    this.fields = field;
  }

  public Structure[] getFields() {
    return fields;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("StructureTypeFieldAddressable {")
      .append("fields=[");
    if (fields != null) {
      for (int i = 0; i < fields.length; i++) {
        if (i > 0) {
          sb.append(", ");
        }
        // A null name prints the field alone: names [a, null] with fields [x, y] print as
        // fields=[a=x, y].
        if (indices != null && indices[i] != null) {
          sb.append(indices[i]).append('=');
        }
        sb.append(fields[i]);
      }
    }
    sb.append("]}");
    return sb.toString();
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof StructureTypeFieldAddressable)) {
      return false;
    }
    if (!super.equals(o)) {
      return false;
    }
    StructureTypeFieldAddressable other = (StructureTypeFieldAddressable) o;
    return Arrays.equals(fields, other.fields) && Arrays.equals(indices, other.indices);
  }

  @Override
  public int hashCode() {
    // Leaves out the type but stays consistent with equals, because equal objects have equal
    // arrays.
    return Arrays.hashCode(fields) + Arrays.hashCode(indices);
  }
}
