package com.torneno.core.expr.fn.dynamic;

import com.torneno.core.expr.portable.Type;

/**
 * Converts a type to the id of its list type, or a list type to the id of its item type.
 */
public enum ListItemTypeConverter {
  SCALAR_TO_VECTOR {
    @Override
    public Long convert(Type type) {
      return type.listOf().getTypeId();
    }
  },
  VECTOR_TO_SCALAR {
    @Override
    public Long convert(Type type) {
      return type.typeOf().getTypeId();
    }
  };

  public abstract Long convert(Type type);
}
