/*
 * Script exception subtype whose single constructor hands its message to the superclass.
 */
package com.torneno.core.expr;

import com.torneno.core.expr.exceptions.AppianScriptException;

public class LexException extends AppianScriptException {

  public LexException(String syntaxError) {
    super(syntaxError);
  }
}
