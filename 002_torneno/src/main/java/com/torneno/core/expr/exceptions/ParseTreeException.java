package com.torneno.core.expr.exceptions;

/**
 * General error that occurs during the construction of nodes in the parse tree.
 */
public class ParseTreeException extends ParseException {

  /**
   * The constructors only forward to ParseException. The type alone marks failures in tree
   * construction.
   */
  public ParseTreeException(Exception e) {
    super(e);
  }

  public ParseTreeException(String msg) {
    super(msg);
  }

  public ParseTreeException(String msg, Exception e) {
    super(msg, e);
  }

}
