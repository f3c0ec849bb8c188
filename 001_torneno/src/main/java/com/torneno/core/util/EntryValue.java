package com.torneno.core.util;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

/**
 * The value held under one key of a FluentDictionary or FluentImmutableDictionary.
 */
public class EntryValue {

  private final Value<?> value;

  public EntryValue(Value<?> value) {
    this.value = value;
  }

  public Value<?> getValue() {
    // A null value reads back as Type.NULL's null value and never as Java null.
    return value == null ? Type.NULL.getNull() : value;
  }
}
