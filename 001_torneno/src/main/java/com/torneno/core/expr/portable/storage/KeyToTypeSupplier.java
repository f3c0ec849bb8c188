/*
 * Gives every key the same fixed Type, whatever the key or the case-sensitivity config.
 */
package com.torneno.core.expr.portable.storage;

import com.torneno.core.expr.portable.KeysConfig;
import com.torneno.core.expr.portable.Type;

final class KeyToTypeSupplier implements KeyToType {
 
  private final Type type;

  public KeyToTypeSupplier(Type type) {
    this.type = type;
  }

  @Override
  public Type getType(KeysConfig config, String key) {
    return type;
  }

}
