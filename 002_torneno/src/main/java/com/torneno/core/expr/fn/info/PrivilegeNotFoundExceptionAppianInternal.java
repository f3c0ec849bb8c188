/*
 * Expression function that always ends evaluation by throwing an IssuedException that wraps a
 * privilege-not-found error. The first, boolean argument chooses between a generic error carrying
 * an optional message and a site invalid-page error with no parameters.
 */
package com.torneno.core.expr.fn.info;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.IssuedException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.common.exceptions.AppianPrivilegeNotFoundException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

public class PrivilegeNotFoundExceptionAppianInternal extends Function {
  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    check(value, 1, 2);
    String message = "";

    // A true flag gives a generic error, and the message stays empty unless a second argument is
    // supplied.
    if (value[0].booleanValue()) {
      // 1 argument - only pass flag, no message
      // 2 arguments - pass flag and message
      if (value.length == 2) {
        message = value[1].toString();
      }
      throw new IssuedException(new AppianPrivilegeNotFoundException(ErrorCode.GENERIC_ERROR, new Object[] {message}));
    }
    // A false flag gives an invalid-page error that takes no message argument.
    throw new IssuedException(
        new AppianPrivilegeNotFoundException(ErrorCode.SITE_INVALID_PAGE_ERROR, new Object[]{}));
  }
}
