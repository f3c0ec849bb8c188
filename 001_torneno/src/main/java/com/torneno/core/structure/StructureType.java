/*
 * Describes a structure known to be of exactly one type. All four scalar and list queries read
 * type.isListType(), so a list type makes it list-only and never scalar, and any other type does
 * the reverse. Equality and the hash depend on the type alone.
 */
package com.torneno.core.structure;

import com.torneno.core.Structure;
import com.torneno.core.expr.portable.Type;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;

/**
 * Known to be of one type; whether it is a scalar or a list follows from that type.
 */
public class StructureType extends Structure {

  private final Type type;

  public StructureType(Type type) {
    this.type = type;
  }

  public Type getType() {
    return type;
  }

  @Override
  public Set<Type> getTypes() {
    // A one-element set, so callers see the single type and cannot add to it.
    return Collections.singleton(type);
  }

  @Override
  public boolean isScalarOnly() {
    return !type.isListType();
  }

  @Override
  public boolean isListOnly() {
    return type.isListType();
  }

  @Override
  public boolean isEverScalar() {
    return !type.isListType();
  }

  @Override
  public boolean isEverList() {
    return type.isListType();
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("StructureType {")
      .append("type=").append(type)
      .append("}");
    return sb.toString();
  }

  @Override
  public boolean equals(Object o) {
    // A StructureValue also passes this instanceof test, so on this side it is compared by type
    // alone.
    if (!(o instanceof StructureType)) {
      return false;
    }
    StructureType other = (StructureType) o;
    return Objects.equals(type, other.type);
  }

  @Override
  public int hashCode() {
    // Objects.hashCode gives 0 for a null type, which agrees with equals treating two null types
    // as equal.
    return Objects.hashCode(type);
  }
}
