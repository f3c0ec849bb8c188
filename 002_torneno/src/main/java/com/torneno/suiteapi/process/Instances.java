package com.torneno.suiteapi.process;

import java.io.Serializable;

/**
 * How many instances of a node to run: its instance type says how the expression gives the count
 * (0 a number, 1 an integer process variable, 2 a list process variable's length, 3 one per
 * assignee, 4 an expression).
 */
public class Instances implements Serializable {

  private static final long serialVersionUID = 1L;

  private Integer instanceType;
  private String expression;

  public Integer getInstanceType() { return instanceType; }
  public void setInstanceType(Integer instanceType) { this.instanceType = instanceType; }

  public String getExpression() { return expression; }
  public void setExpression(String expression) { this.expression = expression; }
}
