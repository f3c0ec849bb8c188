/*
 * Carries a syntax-error message, passed unchanged to the base script exception; it adds nothing
 * else.
 */
package com.torneno.core.expr;

import com.torneno.core.expr.exceptions.AppianScriptException;

public final class LexException extends AppianScriptException {
  public LexException(String syntaxError) {
    super(syntaxError);
  }
}
