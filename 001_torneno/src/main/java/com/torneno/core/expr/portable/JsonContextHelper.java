/*
 * Builds a fresh JsonContext from the builder defaults, but with the ID_QNAME_TRANSIENT type
 * override and with skipping of null fields and null array elements turned off.
 */
package com.torneno.core.expr.portable;

import com.torneno.core.expr.portable.storage.TypeJsonEnum;

public final class JsonContextHelper {
  private JsonContextHelper() {
    // Static class
  }

  public static JsonContext getJsonContext() {
    JsonContextBuilder builder = new JsonContextBuilder()
        .setTypeJsonEnumOverride(TypeJsonEnum.ID_QNAME_TRANSIENT)
        .setSkipNullField(false)
        .setSkipNullArrayElements(false);
    return new JsonContext(builder);
  }
}
