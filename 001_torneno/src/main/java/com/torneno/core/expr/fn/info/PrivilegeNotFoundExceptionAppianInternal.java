/*
 * Always throws an IssuedException wrapping an AppianPrivilegeNotFoundException and never returns
 * a value. The first argument's boolean value picks the error code.
 */
package com.torneno.core.expr.fn.info;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.IssuedException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.common.exceptions.AppianPrivilegeNotFoundException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

public class PrivilegeNotFoundExceptionAppianInternal extends PublicFunction {
  public static final String FN_NAME = "privilegenotfoundexception_appian_internal";

  @Override
  public Value eval(EvalPath path, Value[] value, AppianScriptContext context) {
    check (value, 1, 2);
    String message = "";
    // True uses GENERIC_ERROR, with the optional second argument as its message or an empty string
    // when that is absent. False uses SITE_INVALID_PAGE_ERROR with no parameters.
    if (value[0].booleanValue()) {
      if (value.length == 2){
        message = value[1].toString();
      }
      throw new IssuedException(new AppianPrivilegeNotFoundException(ErrorCode.GENERIC_ERROR, new Object[]{message}));
    } else {
      throw new IssuedException(new AppianPrivilegeNotFoundException(ErrorCode.SITE_INVALID_PAGE_ERROR, new Object[0]));
    }
  }
}
