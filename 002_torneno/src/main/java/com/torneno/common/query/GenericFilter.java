/*
 * Filter that stores its value, of any type, in its own field.
 */
package com.torneno.common.query;

/**
 * A filter whose value is any Java object.
 */
public class GenericFilter<T> extends Filter<T> {
  /**
   * No initializer: one would run after the superclass constructor and overwrite a value set there
   * through setValue.
   */
  private T value;

  public GenericFilter(String field, FilterOperator operator, T value) {
    super(field, operator, value);
  }

  public GenericFilter(String field, FilterOperator operator, String valueExpression) {
    super(field, operator, valueExpression);
  }

  @Override
  public T getValue() {
    return value;
  }

  @Override
  protected void setValue(T value) {
    this.value = value;
  }
}
