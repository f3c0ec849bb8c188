package com.torneno.uidesigner.conf.validation;

public class CanonicalMaskedTextFieldValidator {
  private final HasLabelPositionValidator hasLabelPositionValidator;

  public CanonicalMaskedTextFieldValidator(HasLabelPositionValidator hasLabelPositionValidator) {
    this.hasLabelPositionValidator = hasLabelPositionValidator;
  }
}
