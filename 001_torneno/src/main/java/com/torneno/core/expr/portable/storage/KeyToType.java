/*
 * Maps a key of a keyed storage value to its Type and turns stored values into Values of that
 * type. The default valueOf unwraps a Variant for a union type when the variant's type, or that of
 * a Variant one level inside it, is a union member; otherwise the raw value goes to the type.
 */
package com.torneno.core.expr.portable.storage;

import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.KeysConfig;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

interface KeyToType {

  Type getType(KeysConfig config, String key);

  default Value valueOf(Type type, Object storageValue) {
    if (storageValue instanceof Variant && type.isUnionType()) {
      Variant variant = (Variant) storageValue;
      Type variantType = variant.getType();
      for (Type check : type.unionTypes()) {
        if (variantType.equals(check)) {
          return type.valueOf(variant);
        }
      }
      if (variant.getValue() instanceof Variant) {
        Variant deeperVariant = (Variant) variant.getValue();
        Type deeperVariantType = deeperVariant.getType();
        for (Type check : type.unionTypes()) {
          if (deeperVariantType.equals(check)) {
            return type.valueOf(deeperVariant);
          }
        }
      }
    }
    return type.valueOf(storageValue);
  }
 
}
