/*
 * Exception for errors applying a function to arguments; create uses the cause's own message when
 * isBlacklisted reports the function, and the supplied message for any other function.
 */
package com.torneno.core.expr.exceptions;

import com.torneno.core.expr.Id;

/**
 * A specific error message for problems applying function to arguments.
 */
public class FunctionException extends ParseException {

  public FunctionException(Exception e) {
    super(e);
  }

  public FunctionException(String msg) {
    super(msg);
  }

  public FunctionException(String msg, Exception e) {
    super(msg, e);
  }

  public static FunctionException create(Id fn, String msg, Exception e) {
    if (isBlacklisted(fn)) {
      return new FunctionException(e.getMessage(), e);
    } else {
      return new FunctionException(msg, e);
    }
  }
}
