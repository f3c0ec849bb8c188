package com.torneno.core.structure;

import com.torneno.core.Structure;
import com.torneno.core.expr.Id;

import java.util.Objects;

/**
 * The structure of a variable that analysis could not resolve: nothing is known about it but its
 * name.
 */
public class StructureUnknownVariable extends Structure {

  private final Id id;

  public StructureUnknownVariable(Id id) {
    this.id = id;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("StructureUnknownVariable {")
      .append("id=").append(id)
      .append("}");
    return sb.toString();
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof StructureUnknownVariable)) {
      return false;
    }
    StructureUnknownVariable other = (StructureUnknownVariable) o;
    return Objects.equals(id, other.id);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(id);
  }
}
