package com.torneno.uidesigner.conf.validation;

public class GridFieldValidator {
  private final HasLabelPositionValidator hasLabelPositionValidator;

  public GridFieldValidator(HasLabelPositionValidator hasLabelPositionValidator) {
    this.hasLabelPositionValidator = hasLabelPositionValidator;
  }
}
