/*
 * Renders a user filter as its name, and null as the empty string; a value that is not a
 * UserFilter fails the cast.
 */
package com.torneno.core.type.string;

import com.torneno.core.data.UserFilter;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

public class CastUserFilter extends Cast {
  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session) throws InvalidTypeException {
    return value == null ? (T)"" : (T)((UserFilter)value).getName();
  }
}
