/*
 * Converts a KeywordData value to its stored value. A null keyword returns the string type's null
 * value, and input that is not KeywordData fails the cast.
 */
package com.torneno.core.type.string;

import com.torneno.core.data.KeywordData;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;

public final class CastKeyword extends Cast {

  @Override
  public <T> T cast(Type<T> to, @SuppressWarnings("rawtypes") Type from, Object value, Session session) {
    KeywordData keyword = (KeywordData) value;
    return keyword == null ? (T) Type.STRING.nullOf() : (T) keyword.getValue();
  }
}
