package com.torneno.uidesigner.conf.validation;

public class GridLayoutValidator {
  private final HasLabelPositionValidator hasLabelPositionValidator;

  public GridLayoutValidator(HasLabelPositionValidator hasLabelPositionValidator) {
    this.hasLabelPositionValidator = hasLabelPositionValidator;
  }
}
