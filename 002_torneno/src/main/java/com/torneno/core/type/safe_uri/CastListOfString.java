/*
 * Casts an array of strings to the safe URI type by checking every href with
 * StringSecurityUtils.testHref and returning the same array unchanged if all of them pass.
 */
package com.torneno.core.type.safe_uri;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.type.Cast;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.security.util.StringSecurityUtils;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

public class CastListOfString extends Cast {

  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session) {
    if (value == null) {
      return null;
    }
    // The value must be a String[]. The first href that fails stops the cast with an UNSAFE_URI
    // error carrying that href.
    String[] hrefs = (String[]) value;
    for (String href : hrefs) {
      // reject any href that fails the safety check
      if (!StringSecurityUtils.testHref(href)) {
        throw new ExpressionRuntimeException(ErrorCode.UNSAFE_URI, new Object[] { href });
      }
    }
    return (T) hrefs;
  }
}
