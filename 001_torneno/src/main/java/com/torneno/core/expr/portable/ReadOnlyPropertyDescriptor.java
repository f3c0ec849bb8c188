package com.torneno.core.expr.portable;

/**
 * A read-only view of one instance property of a type: its name and its type.
 */
public interface ReadOnlyPropertyDescriptor {
  String getName();

  ReadOnlyType getType();
}
