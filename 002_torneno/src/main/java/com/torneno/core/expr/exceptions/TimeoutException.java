/*
 * AppianScriptException subtype for timeouts, with no state of its own.
 */
package com.torneno.core.expr.exceptions;

public class TimeoutException extends AppianScriptException {

  public TimeoutException(Exception e) {
    super(e);
  }

  public TimeoutException(String s) {
    super(s);
  }

  public TimeoutException(String s, Exception e) {
    super(s, e);
  }

}
