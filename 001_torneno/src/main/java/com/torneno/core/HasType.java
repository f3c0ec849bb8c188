package com.torneno.core;

import com.torneno.core.expr.portable.Type;

/**
 * Something that knows the type of the data it holds.
 */
public interface HasType {
  Type getType();
}
