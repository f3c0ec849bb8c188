/*
 * FunctionException subtype whose constructors pass the message and cause on to the parent.
 */
package com.torneno.core.expr.exceptions;

public class IssuedException extends FunctionException {
  public IssuedException(Exception e) {
    super(e);
  }

  public IssuedException(String msg) {
    super(msg);
  }

  public IssuedException(String msg, Exception e) {
    super(msg, e);
  }
}
