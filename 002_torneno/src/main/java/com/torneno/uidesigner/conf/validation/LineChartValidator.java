package com.torneno.uidesigner.conf.validation;

public class LineChartValidator {
  private final HasLabelPositionValidator hasLabelPositionValidator;

  public LineChartValidator(HasLabelPositionValidator hasLabelPositionValidator) {
    this.hasLabelPositionValidator = hasLabelPositionValidator;
  }
}
