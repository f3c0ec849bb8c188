/*
 * Casts one string to the safe URI type. It returns the string unchanged once
 * StringSecurityUtils.testHref accepts it, and otherwise raises an UNSAFE_URI error that carries
 * the href.
 */
package com.torneno.core.type.safe_uri;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.type.Cast;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.security.util.StringSecurityUtils;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

public class CastString extends Cast {

  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session) {
    if (value == null) {
      // A null value becomes an empty string, not null, unlike the list cast in this package.
      return (T) "";
    }
    String href = (String) value;
    // reject the href if it fails the safety check
    if (!StringSecurityUtils.testHref(href)) {
      throw new ExpressionRuntimeException(ErrorCode.UNSAFE_URI, new Object[] { href });
    }
    return (T) href;
  }
}
