package com.torneno.core.expr.portable;

import java.util.Objects;

/**
 * One type property of a datatype: a name and the value set for it. Its type is the value's type.
 */
public class PropertyDescriptorValue extends PropertyDescriptor {
  static final long serialVersionUID = 1L;

  private final Value value;

  public PropertyDescriptorValue(String name, Value value) {
    super(value == null ? null : value.getType(), name);
    this.value = value;
  }

  public Value getValue() {
    return value;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof PropertyDescriptorValue)) return false;
    PropertyDescriptorValue that = (PropertyDescriptorValue) o;
    return Objects.equals(getName(), that.getName()) && Objects.equals(value, that.value);
  }

  @Override
  public int hashCode() {
    return Objects.hash(getName(), value);
  }

  @Override
  public String toString() {
    return getName() + "=" + value;
  }
}
