/*
 * Function-level parse error whose inFunction returns the narrower type so calls can chain. The
 * create factories attach the function id as context only when that id is not in the suppression
 * sets.
 */
package com.torneno.core.expr.exceptions;

import com.torneno.core.expr.Id;

@SuppressWarnings("serial")
public class FunctionException extends ParseException {

  public FunctionException(Exception e) {
    super(e);
  }

  public FunctionException(String s) {
    super(s);
  }

  public FunctionException(String s, Exception e) {
    this(s, e, false);
  }

  public FunctionException(String s, Exception e, boolean skipDisplayNameTransformation) {
    super(s, e, skipDisplayNameTransformation);
  }

  @Override
  public FunctionException inFunction(Id id) {
    // The cast holds because the inherited method returns this.
    return (FunctionException) super.inFunction(id);
  }

  public static FunctionException create(Id id, String s, Exception e) {
    return create(id, s, e, false);
  }

  public static FunctionException create(Id id, String s, Exception e, boolean skipDisplayNameTransformation) {
    FunctionException exception = new FunctionException(s, e, skipDisplayNameTransformation);
    // Suppressed ids leave the exception without function context, so no location is shown for
    // them.
    return isSuppressed(id) ? exception : exception.inFunction(id);
  }
}
