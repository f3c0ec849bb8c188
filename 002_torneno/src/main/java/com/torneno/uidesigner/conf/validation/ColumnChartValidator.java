package com.torneno.uidesigner.conf.validation;

public class ColumnChartValidator {
  private final HasLabelPositionValidator hasLabelPositionValidator;

  public ColumnChartValidator(HasLabelPositionValidator hasLabelPositionValidator) {
    this.hasLabelPositionValidator = hasLabelPositionValidator;
  }
}
