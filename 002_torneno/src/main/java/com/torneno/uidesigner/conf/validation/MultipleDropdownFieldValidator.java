package com.torneno.uidesigner.conf.validation;

/**
 * Validates the multiple dropdown field components of an interface.
 */
public class MultipleDropdownFieldValidator {
  private final HasLabelPositionValidator hasLabelPositionValidator;

  public MultipleDropdownFieldValidator(HasLabelPositionValidator hasLabelPositionValidator) {
    this.hasLabelPositionValidator = hasLabelPositionValidator;
  }
}
