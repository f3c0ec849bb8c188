package com.torneno.core.expr.portable;

/**
 * A typed value with a name, such as a field, a parameter or an update sent by a client.
 */
public interface PortableNamedTypedValue extends PortableTypedValue {
  String getName();
}
