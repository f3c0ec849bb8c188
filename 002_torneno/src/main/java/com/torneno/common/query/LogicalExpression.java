/*
 * Holds the operator of a logical expression and leaves the conditions to subclasses, whose
 * setConditions the constructors call. @XmlTransient makes JAXB map the operator into each
 * subclass rather than into this class itself.
 */
package com.torneno.common.query;

import java.util.Arrays;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Conditions combined by a {@link LogicalOperator}. Subclasses hold the list of conditions.
 */
@XmlTransient
public abstract class LogicalExpression<T> implements Criteria {
  private LogicalOperator operator;

  protected LogicalExpression() {
  }

  protected LogicalExpression(LogicalOperator operator, List<Criteria> conditions) {
    this.operator = operator;
    // The subclass override runs before that subclass's field initializers, so it must only assign
    // a field.
    setConditions(conditions);
  }

  protected LogicalExpression(LogicalOperator operator, Criteria... conditions) {
    this(operator, Arrays.asList(conditions));
  }

  @XmlElement(namespace = "http://www.appian.com/ae/types/2009", required = true)
  public LogicalOperator getOperator() {
    return operator;
  }

  protected void setOperator(LogicalOperator operator) {
    this.operator = operator;
  }

  public abstract List<Criteria> getConditions();

  protected abstract void setConditions(List<Criteria> conditions);

  @Override
  public String toString() {
    // Gives, for example, GenericLogicalExpression[operator=AND, conditions=[...]].
    return getClass().getSimpleName() + "[operator=" + operator + ", conditions=" + getConditions() + "]";
  }
}
