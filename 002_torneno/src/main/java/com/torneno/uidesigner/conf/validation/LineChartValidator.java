package com.torneno.uidesigner.conf.validation;

/**
 * Validates the line chart components of an interface.
 */
public class LineChartValidator {
  private final HasLabelPositionValidator hasLabelPositionValidator;

  public LineChartValidator(HasLabelPositionValidator hasLabelPositionValidator) {
    this.hasLabelPositionValidator = hasLabelPositionValidator;
  }
}
