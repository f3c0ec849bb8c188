package com.torneno.uidesigner.conf.validation;

/**
 * Validates the masked text field components of an interface.
 */
public class CanonicalMaskedTextFieldValidator {
  private final HasLabelPositionValidator hasLabelPositionValidator;

  public CanonicalMaskedTextFieldValidator(HasLabelPositionValidator hasLabelPositionValidator) {
    this.hasLabelPositionValidator = hasLabelPositionValidator;
  }
}
