package com.torneno.suiteapi.type;

import com.torneno.core.expr.portable.PortableNamedTypedValue;
import com.torneno.type.Id;

import java.util.Objects;

/**
 * A typed value with a name: an instance property (field) or a type property of a datatype, or a
 * named parameter value.
 */
public class NamedTypedValue extends TypedValue implements PortableNamedTypedValue {

  private static final long serialVersionUID = 1L;

  private String name;

  public NamedTypedValue() {
  }

  public NamedTypedValue(String name, Long instanceType) {
    super(instanceType);
    this.name = name;
  }

  public NamedTypedValue(String name, Long instanceType, Object value) {
    super(instanceType, value);
    this.name = name;
  }

  @Override
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  /**
   * A reference to the instance type, through which the type can be read and changed.
   */
  public TypeRef getTypeRef() {
    return new TypeRef();
  }

  /**
   * A reference to the instance type of this named typed value.
   */
  public class TypeRef implements Id<Long> {

    @Override
    public Long getId() {
      return getInstanceType();
    }

    public void setId(Long id) {
      setInstanceType(id);
    }
  }

  @Override
  public boolean equals(Object obj) {
    return super.equals(obj) && Objects.equals(name, ((NamedTypedValue) obj).name);
  }

  @Override
  public int hashCode() {
    return 31 * super.hashCode() + Objects.hashCode(name);
  }

  @Override
  public String toString() {
    return "NamedTypedValue[name=" + name + ", instanceType=" + getInstanceType() + "]";
  }
}
