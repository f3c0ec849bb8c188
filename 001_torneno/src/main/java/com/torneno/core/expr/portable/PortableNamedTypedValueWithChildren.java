package com.torneno.core.expr.portable;

/**
 * A named typed value whose parts are named typed values themselves, such as a bean parameter.
 */
public interface PortableNamedTypedValueWithChildren extends PortableNamedTypedValue {
  PortableNamedTypedValueWithChildren[] children();
}
