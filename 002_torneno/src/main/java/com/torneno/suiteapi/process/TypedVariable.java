package com.torneno.suiteapi.process;

import com.torneno.core.expr.portable.PortableNamedTypedValueWithChildren;
import com.torneno.suiteapi.type.NamedTypedValue;

/**
 * A named, typed variable of a process or form. A variable of a bean type holds its properties as
 * child variables.
 */
public class TypedVariable extends NamedTypedValue implements PortableNamedTypedValueWithChildren {

  private static final long serialVersionUID = 1L;

  private TypedVariable[] children;

  public TypedVariable() {
  }

  public TypedVariable(String name, Long instanceType, Object value) {
    super(name, instanceType, value);
  }

  /**
   * @return the child variables, or null for a variable that is not a bean
   */
  @Override
  public TypedVariable[] children() {
    return children;
  }

  public void setChildren(TypedVariable[] children) {
    this.children = children;
  }
}
