/*
 * A structure described by a set of possible types, which answers whether it is only or ever
 * scalar, and only or ever a list, by checking each type's isListType. All four predicates go
 * through the overridable emptiness test, so a subclass can redefine what counts as empty.
 */
package com.torneno.core.structure;

import com.torneno.core.Structure;
import com.torneno.core.expr.portable.Type;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

public class StructureTypes extends Structure {

  private final Set<Type> types;

  public StructureTypes(Type... type) {
    // Copying into a LinkedHashSet drops duplicate types and keeps first-seen order for toString.
    this.types = new LinkedHashSet<>();
    types.addAll(Arrays.asList(type));
  }

  public StructureTypes(Set<Type> types) {
    // Keeps the caller's set itself, so later changes to that set show here.
    this.types = types;
  }

  @Override
  public Set<Type> getTypes() {
    return types;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("StructureTypes {")
      .append("types=[");
    if (types != null) {
      boolean init = true;
      for (Type type : types) {
        if (type !=   null ) {
          if (!init) {

            sb.append(", ");
          } else {
            init = false;
          }
          sb.append(type.toString());
        }
      }
    }
    sb.append("]}");
    return sb.toString();
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof StructureTypes)) {
      return false;
    }
    StructureTypes other = (StructureTypes) o;
    return Objects.equals(types, other.types);
  }

  @Override
  public int hashCode() {
    return types.hashCode();
  }

  @Override
  public boolean isScalarOnly() {
    // An empty set answers false to both only-checks and true to both ever-checks. A set holding
    // one list type and one scalar type answers false, false, true, true.
    if (isEmpty()) {
      return false;
    }
    for (Type type : types) {
      if (type.isListType()) {
        return false;
      }
    }
    return true;
  }

  @Override
  public boolean isListOnly() {
    if (isEmpty()) {
      return false;
    }
    for (Type type : types) {
      if (!type.isListType()) {
        return false;
      }
    }
    return true;
  }

  @Override
  public boolean isEverScalar() {
    if (isEmpty()) {
      return true;
    }
    for (Type type : types) {
      if (!type.isListType()) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean isEverList() {
    if (isEmpty()) {
      return true;
    }
    for (Type type : types) {
      if (type.isListType()) {
        return true;
      }
    }
    return false;
  }

  public boolean isEmpty() {
    return types.size() == 0;
  }
}
