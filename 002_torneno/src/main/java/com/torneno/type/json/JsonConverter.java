package com.torneno.type.json;

import com.torneno.core.API;
import com.torneno.core.expr.portable.JsonContext;
import com.torneno.core.expr.portable.PortableTypedValue;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

/**
 * Writes typed values as JSON text.
 */
public final class JsonConverter {

  private JsonConverter() {
  }

  /**
   * The JSON text of the typed value, as its value writes itself under the given context.
   * @throws InvalidTypeException if the instance type of the typed value is not a known type
   */
  public static String toJson(PortableTypedValue typedValue, JsonContext context) {
    return API.typedValueToValue(typedValue).toJson(context);
  }
}
