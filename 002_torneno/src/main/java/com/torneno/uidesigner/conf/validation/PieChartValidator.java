package com.torneno.uidesigner.conf.validation;

/**
 * Validates the pie chart components of an interface.
 */
public class PieChartValidator {
  private final HasLabelPositionValidator hasLabelPositionValidator;

  public PieChartValidator(HasLabelPositionValidator hasLabelPositionValidator) {
    this.hasLabelPositionValidator = hasLabelPositionValidator;
  }
}
