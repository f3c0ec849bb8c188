/*
 * Forms the base of a query condition on one field. It holds the field, the operator and an
 * optional value expression, while the typed value lives in the subclass through getValue and
 * setValue. Because it is a Criteria, a filter can stand alone or sit inside a logical expression.
 * QNAME names the XML element QueryFilter in the 2009 types namespace.
 */
package com.torneno.common.query;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.namespace.QName;

/**
 * A condition on one field: the field, an operator and either a value or an expression that gives
 * the value. Subclasses hold the value in their own type.
 */
@XmlTransient
public abstract class Filter<T> implements Criteria {
  public static final QName QNAME = new QName("http://www.appian.com/ae/types/2009", "QueryFilter");

  private String field;
  private FilterOperator operator;
  private String valueExpression;

  protected Filter() {
  }

  protected Filter(String field, FilterOperator operator, T value) {
    this.field = field;
    this.operator = operator;
    // The value form leaves valueExpression null and stores the value through a subclass method
    // before the subclass constructor body runs.
    setValue(value);
  }

  protected Filter(String field, FilterOperator operator, String valueExpression) {
    this.field = field;
    this.operator = operator;
    // The expression form never calls setValue, so getValue returns whatever the subclass holds by
    // default.
    this.valueExpression = valueExpression;
  }

  /**
   * JAXB marks an element with required=true as mandatory in any schema it generates; here that
   * applies to the field and the operator.
   */
  @XmlElement(namespace = "http://www.appian.com/ae/types/2009", required = true)
  public String getField() {
    return field;
  }

  protected void setField(String field) {
    this.field = field;
  }

  @XmlElement(namespace = "http://www.appian.com/ae/types/2009", required = true)
  public FilterOperator getOperator() {
    return operator;
  }

  protected void setOperator(FilterOperator operator) {
    this.operator = operator;
  }

  @XmlElement(namespace = "http://www.appian.com/ae/types/2009")
  public String getValueExpression() {
    return valueExpression;
  }

  protected void setValueExpression(String valueExpression) {
    this.valueExpression = valueExpression;
  }

  public abstract T getValue();

  protected abstract void setValue(T value);

  @Override
  public String toString() {
    // getValue is called even for expression filters. The valueExpression part is added only when
    // it is non-null, so a filter built from a value prints just its field, operator and value.
    return getClass().getSimpleName() + "[field=" + field + ", operator=" + operator + ", value=" + getValue() +
        (valueExpression == null ? "" : ", valueExpression=" + valueExpression) + "]";
  }
}
