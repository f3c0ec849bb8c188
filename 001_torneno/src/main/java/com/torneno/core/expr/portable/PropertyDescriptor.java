/*
 * Describes one named property of a type, with an optional record field subtype. It keeps the type
 * id beside the type, so a deserialized descriptor, which loses its transient type, looks the type
 * up again by id on its first getType call.
 */
package com.torneno.core.expr.portable;

import com.torneno.core.expr.portable.cdt.RecordFieldSubtype;
import com.torneno.suiteapi.common.DeepCloneable;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.io.Serializable;
import java.util.Objects;

public class PropertyDescriptor implements ReadOnlyPropertyDescriptor, DeepCloneable, Serializable {
  static final long serialVersionUID = 1L;

  /**
   * A descriptor read back from its serialized form holds only the type id; the type is looked up
   * on first use, since it may be defined after the descriptor.
   */
  private final Long typeId;
  private transient Type type;
  private final String name;
  private final RecordFieldSubtype subtype;

  public PropertyDescriptor(Type type, String name) {
    this(type, name, null);
  }

  public PropertyDescriptor(Type type, String name, RecordFieldSubtype subtype) {
    this.type = type;
    // A null type leaves typeId null as well, and getType then returns null without any lookup.
    this.typeId = type == null ? null : type.getTypeId();
    this.name = name;
    this.subtype = subtype;
  }

  /**
   * Only the id is kept here; the type is resolved lazily by getType.
   */
  public PropertyDescriptor(long typeId, String name) {
    this.typeId = typeId;
    this.name = name;
    this.subtype = null;
  }

  @Override
  public Type getType() {
    if (type == null && typeId != null) {
      try {
        // The type found is cached in the field, so the lookup runs once per instance.
        type = Type.getType(typeId);
      } catch (InvalidTypeException e) {
        throw new IllegalStateException("Unknown type " + typeId + " of property " + name, e);
      }
    }
    return type;
  }

  @Override
  public String getName() {
    return name;
  }

  public RecordFieldSubtype getSubtype() {
    return subtype;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    PropertyDescriptor that = (PropertyDescriptor) o;
    // The type object is not compared, so a descriptor whose type is not loaded yet still equals
    // one whose type is loaded.
    return Objects.equals(typeId, that.typeId) && Objects.equals(name, that.name) && subtype == that.subtype;
  }

  @Override
  public int hashCode() {
    return Objects.hash(typeId, name, subtype);
  }

  /**
   * A shallow copy: type and name are shared with the original.
   */
  @Override
  public PropertyDescriptor clone() {
    try {
      return (PropertyDescriptor) super.clone();
    } catch (final CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public String toString() {
    // Calling getType here means printing may run the lookup and throw for an unknown id.
    return "Type{type=" + getType() + ", name=" + name + ", subtype=" + subtype + "}";
  }
}
