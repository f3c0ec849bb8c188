package com.torneno.uidesigner.conf.validation;

/**
 * Validates the column chart components of an interface.
 */
public class ColumnChartValidator {
  private final HasLabelPositionValidator hasLabelPositionValidator;

  public ColumnChartValidator(HasLabelPositionValidator hasLabelPositionValidator) {
    this.hasLabelPositionValidator = hasLabelPositionValidator;
  }
}
