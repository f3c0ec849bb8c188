package com.torneno.uidesigner.conf.validation;

/**
 * Validates the grid field components of an interface.
 */
public class GridFieldValidator {
  private final HasLabelPositionValidator hasLabelPositionValidator;

  public GridFieldValidator(HasLabelPositionValidator hasLabelPositionValidator) {
    this.hasLabelPositionValidator = hasLabelPositionValidator;
  }
}
