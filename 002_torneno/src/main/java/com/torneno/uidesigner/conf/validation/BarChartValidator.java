package com.torneno.uidesigner.conf.validation;

public class BarChartValidator {
  private final HasLabelPositionValidator hasLabelPositionValidator;

  public BarChartValidator(HasLabelPositionValidator hasLabelPositionValidator) {
    this.hasLabelPositionValidator = hasLabelPositionValidator;
  }
}
