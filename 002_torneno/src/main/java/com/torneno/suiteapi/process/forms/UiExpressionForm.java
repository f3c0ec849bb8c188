/*
 * Keeps a form as the text of one interface expression, stored and returned unchanged, with no
 * parsing here.
 */
package com.torneno.suiteapi.process.forms;

import java.io.Serializable;

/**
 * A form given by an interface expression.
 */
public class UiExpressionForm implements Serializable {

  private static final long serialVersionUID = 1L;

  private String expression;

  public String getExpression() { return expression; }
  public void setExpression(String expression) { this.expression = expression; }
}
