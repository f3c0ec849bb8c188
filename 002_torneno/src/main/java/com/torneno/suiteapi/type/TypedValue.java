package com.torneno.suiteapi.type;

import com.torneno.core.expr.portable.PortableTypedValue;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

/**
 * A value together with the id of its instance type. The value is held in its Java form: a list type
 * holds an Object array, a record type holds an Object array of its field values.
 */
public class TypedValue implements PortableTypedValue, Serializable {

  private static final long serialVersionUID = 1L;

  private Long instanceType;
  private Object value;

  public TypedValue() {
  }

  public TypedValue(Long instanceType) {
    this.instanceType = instanceType;
  }

  public TypedValue(Long instanceType, Object value) {
    this.instanceType = instanceType;
    this.value = value;
  }

  /**
   * Copies the instance type and value of another typed value; the value itself is shared.
   */
  public TypedValue(PortableTypedValue other) {
    this(other.getInstanceType(), other.getValue());
  }

  @Override
  public Long getInstanceType() {
    return instanceType;
  }

  public void setInstanceType(Long instanceType) {
    this.instanceType = instanceType;
  }

  @Override
  public Object getValue() {
    return value;
  }

  public void setValue(Object value) {
    this.value = value;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    TypedValue other = (TypedValue) obj;
    return Objects.equals(instanceType, other.instanceType) && Objects.deepEquals(value, other.value);
  }

  @Override
  public int hashCode() {
    return 31 * Objects.hashCode(instanceType) + Arrays.deepHashCode(new Object[] {value});
  }

  @Override
  public String toString() {
    String valueString = value instanceof Object[] ? Arrays.deepToString((Object[]) value) : String.valueOf(value);
    return "TypedValue[instanceType=" + instanceType + ", value=" + valueString + "]";
  }
}
