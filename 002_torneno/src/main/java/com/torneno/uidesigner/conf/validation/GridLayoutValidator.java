package com.torneno.uidesigner.conf.validation;

/**
 * Validates the grid layout components of an interface.
 */
public class GridLayoutValidator {
  private final HasLabelPositionValidator hasLabelPositionValidator;

  public GridLayoutValidator(HasLabelPositionValidator hasLabelPositionValidator) {
    this.hasLabelPositionValidator = hasLabelPositionValidator;
  }
}
