package com.torneno.core.expr.portable.storage;

import com.torneno.core.expr.portable.JsonContext;
import com.torneno.core.expr.portable.Type;

import java.io.IOException;
import java.io.Writer;

/**
 * A storage that can write a value as fields inside a JSON object already opened by the caller,
 * as a flattened variant needs.
 */
public interface ToJsonFields<T> {
  /**
   * @param alreadyHasOutputItems true when the object already holds a field, so a comma goes first
   */
  void toJsonFields(boolean alreadyHasOutputItems, JsonContext jsonContext, Writer writer, T value, Type type)
      throws IOException;
}
