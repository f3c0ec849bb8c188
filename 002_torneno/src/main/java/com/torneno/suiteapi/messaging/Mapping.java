package com.torneno.suiteapi.messaging;

import com.torneno.suiteapi.type.NamedTypedValue;

/**
 * A property of a message: its name and value, or the expression that gives the value.
 */
public class Mapping extends NamedTypedValue {

  private static final long serialVersionUID = 1L;

  private String expression;

  public String getExpression() { return expression; }
  public void setExpression(String expression) { this.expression = expression; }
}
