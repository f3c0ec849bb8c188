/*
 * Renders a value as a type-tagged key: source type name N and value v give [N:"v"], and null
 * gives [N:""].
 */
package com.torneno.core.type.string;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;

public class CastStringKey extends Cast {
  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session) {
    String core = value != null ? value.toString() : "";
    return (T) ("[" + from.getTypeName() + ":\"" + core + "\"]");
  }
}
