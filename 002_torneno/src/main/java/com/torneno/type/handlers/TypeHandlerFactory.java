package com.torneno.type.handlers;

import com.torneno.type.AppianTypeLong;

import java.util.Arrays;
import java.util.List;

/**
 * Gives the handler of a primitive type.
 */
public final class TypeHandlerFactory {

  private static final List<Long> PRIMITIVE_TYPES = Arrays.asList(AppianTypeLong.STRING, AppianTypeLong.INTEGER,
      AppianTypeLong.DOUBLE, AppianTypeLong.BOOLEAN);

  private TypeHandlerFactory() {
  }

  /**
   * @throws IllegalArgumentException if the type is not Text, Number (Integer), Number (Decimal)
   *     or Boolean
   */
  public static PrimitiveTypeHandler getPrimitiveTypeHandler(Long typeId) {
    if (!PRIMITIVE_TYPES.contains(typeId)) {
      throw new IllegalArgumentException("Not a primitive type: " + typeId);
    }
    return new PrimitiveTypeHandler(typeId);
  }
}
