/*
 * Describes a value that may have any of a set of types. The varargs constructor keeps the types
 * in insertion order and drops duplicates, while the Set constructor keeps the caller's set as
 * given. The four shape queries scan the types for list types. An empty set counts as fully open:
 * neither scalar-only nor list-only, yet possibly scalar and possibly list. Subclasses can
 * redefine isEmpty, which changes all four queries.
 */
package com.torneno.core.structure;

import com.torneno.core.Structure;
import com.torneno.core.expr.portable.Type;
import com.google.common.base.Objects;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public class StructureTypes extends Structure {
  private final Set<Type> types;

  public StructureTypes(final Type... type) {
    this.types = new LinkedHashSet<Type>();
    this.types.addAll(Arrays.asList(type));
  }

  public StructureTypes(final Set<Type> types) {
    this.types = types;
  }

  @Override
  public Set<Type> getTypes() {
    return this.types;
  }

  @Override
  public String toString() {
    return Objects.toStringHelper(this).add("types", this.types).toString();
  }

  @Override
  public boolean equals(final Object o) {
    if (!(o instanceof StructureTypes)) {
      return false;
    }
    StructureTypes that = (StructureTypes) o;
    return Objects.equal(this.types, that.types);
  }

  @Override
  public int hashCode() {
    return this.types.hashCode();
  }

  @Override
  public boolean isScalarOnly() {
    if (isEmpty()) {
      return false;
    }
    // With one scalar type and one list type, isScalarOnly and isListOnly return false, while
    // isEverScalar and isEverList return true.
    for (Type type : this.types) {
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
    for (Type type : this.types) {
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
    for (Type type : this.types) {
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
    for (Type type : this.types) {
      if (type.isListType()) {
        return true;
      }
    }
    return false;
  }

  public boolean isEmpty() {
    return this.types.size() == 0;
  }
}
