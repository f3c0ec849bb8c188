package com.torneno.core.expr.portable.storage;

import com.torneno.core.expr.portable.JsonReader;
import com.torneno.core.expr.portable.Type;

import java.io.IOException;

/**
 * A storage that can read a value from the fields of a JSON object, skipping one field that holds
 * something else (such as the type).
 */
public interface FromJsonFields<T> {
  T fromJsonFields(Type type, JsonReader reader, String excludingField) throws IOException;
}
