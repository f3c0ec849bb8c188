package com.torneno.uidesigner.conf.validation;

public class PieChartValidator {
  private final HasLabelPositionValidator hasLabelPositionValidator;

  public PieChartValidator(HasLabelPositionValidator hasLabelPositionValidator) {
    this.hasLabelPositionValidator = hasLabelPositionValidator;
  }
}
