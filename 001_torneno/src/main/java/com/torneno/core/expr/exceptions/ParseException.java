package com.torneno.core.expr.exceptions;

import com.torneno.core.expr.TokenText;

/**
 * An error found while parsing an expression: the text does not follow the grammar, or a node of
 * the parse tree cannot be built.
 */
@SuppressWarnings("serial")
public class ParseException extends AppianScriptException {

  public ParseException(Exception e) {
    super(e);
  }

  public ParseException(String s) {
    super(s);
  }

  public ParseException(String s, Exception e) {
    super(s, e);
  }

  public ParseException(String s, Exception e, boolean skipDisplayNameTransformation) {
    super(s, e, skipDisplayNameTransformation);
  }

  @Override
  public ParseException inTokenText(TokenText text) {
    return (ParseException) super.inTokenText(text);
  }
}
