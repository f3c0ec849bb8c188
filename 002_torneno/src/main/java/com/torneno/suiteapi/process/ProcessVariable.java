package com.torneno.suiteapi.process;

/**
 * A variable of a process model: a typed variable whose key is its name, with the expression that
 * gives its starting value.
 */
public class ProcessVariable extends TypedVariable {

  private static final long serialVersionUID = 1L;

  private String expression;

  public String getExpression() { return expression; }
  public void setExpression(String expression) { this.expression = expression; }

  /**
   * The key of the variable, which is its name.
   */
  public String getKey() { return getName(); }
  public void setKey(String key) { setName(key); }

  /**
   * The type of the variable (its instance type).
   */
  public Long getType() { return getInstanceType(); }
}
