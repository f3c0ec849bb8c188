package com.torneno.type.util;

import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;

/**
 * Builds typed values of the primitive types.
 */
public final class TypedValues {

  private TypedValues() {
  }

  /**
   * A Text typed value.
   */
  public static TypedValue tvString(String value) {
    return new TypedValue(AppianTypeLong.STRING, value);
  }
}
