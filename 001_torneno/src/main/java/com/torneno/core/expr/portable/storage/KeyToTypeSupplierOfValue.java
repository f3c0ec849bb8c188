/*
 * Types every key as Type.VARIANT and converts a Variant storage value with the variant's own type
 * and inner value, ignoring the requested type; any other value goes through the given type.
 */
package com.torneno.core.expr.portable.storage;

import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.KeysConfig;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

final class KeyToTypeSupplierOfValue implements KeyToType {

  public KeyToTypeSupplierOfValue() {}

  @Override
  public Type getType(KeysConfig config, String key) {
    return Type.VARIANT;
  }

  @Override
  public Value valueOf(Type type, Object storageValue) {
    if (storageValue instanceof Variant) {
      Variant variantStorageValue = (Variant) storageValue;
      return variantStorageValue.getType().valueOf(variantStorageValue.getValue());
    }
    return type.valueOf(storageValue);
  }

}
