package com.torneno.suiteapi.process.events;

import java.io.Serializable;

/**
 * A condition of a rule event: a complex rule is an expression; a simple rule compares a left
 * operand with a right one through an operator.
 */
public class Rule implements Serializable {

  private static final long serialVersionUID = 1L;

  public static final Long SIMPLE_RULE = Long.valueOf(0L);
  public static final Long COMPLEX_RULE = Long.valueOf(1L);

  private Long type;
  private String expression;
  private String leftOperand;
  private String operator;
  private String rightOperand;

  public Long getType() { return type; }
  public void setType(Long type) { this.type = type; }

  public String getExpression() { return expression; }
  public void setExpression(String expression) { this.expression = expression; }

  public String getLeftOperand() { return leftOperand; }
  public void setLeftOperand(String leftOperand) { this.leftOperand = leftOperand; }

  public String getOperator() { return operator; }
  public void setOperator(String operator) { this.operator = operator; }

  public String getRightOperand() { return rightOperand; }
  public void setRightOperand(String rightOperand) { this.rightOperand = rightOperand; }
}
