package com.torneno.uidesigner.conf.validation;

/**
 * Validates the bar chart components of an interface.
 */
public class BarChartValidator {
  private final HasLabelPositionValidator hasLabelPositionValidator;

  public BarChartValidator(HasLabelPositionValidator hasLabelPositionValidator) {
    this.hasLabelPositionValidator = hasLabelPositionValidator;
  }
}
