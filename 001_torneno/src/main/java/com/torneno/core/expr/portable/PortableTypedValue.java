package com.torneno.core.expr.portable;

/**
 * A value in its portable form: the id of its instance type and the value stored for it.
 */
public interface PortableTypedValue {
  Long getInstanceType();

  Object getValue();
}
