/*
 * Extends a property descriptor with a uuid that takes part in equality, hashing, cloning and the
 * string form.
 */
package com.torneno.core.expr.portable;

import com.torneno.core.expr.portable.cdt.RecordFieldSubtype;

import java.util.Objects;

public class PropertyDescriptorWithUuid extends PropertyDescriptor {
  static final long serialVersionUID = 1L;

  private final String uuid;

  public PropertyDescriptorWithUuid(Type type, String name, String uuid, RecordFieldSubtype subtype) {
    super(type, name, subtype);
    this.uuid = uuid;
  }

  public String getUuid() {
    return uuid;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Because this compares exact classes, a plain PropertyDescriptor never equals one of these,
    // even when it has the same type and name.
    if (o == null || getClass() != o.getClass()) return false;
    if (!super.equals(o)) return false;
    PropertyDescriptorWithUuid that = (PropertyDescriptorWithUuid) o;
    return Objects.equals(uuid, that.uuid);
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), uuid);
  }

  @Override
  public PropertyDescriptorWithUuid clone() {
    // The clone is rebuilt from the type and name of the superclass clone, while the uuid and
    // subtype are taken from this instance.
    PropertyDescriptor propertyDescriptorClone = super.clone();
    return new PropertyDescriptorWithUuid(propertyDescriptorClone.getType(), propertyDescriptorClone.getName(), getUuid(), getSubtype());
  }

  @Override
  public String toString() {
    return "Type{type=" + getType() + ", name=" + getName() + ", uuid=" + getUuid() + ", subtype=" + getSubtype() + "}";
  }
}
