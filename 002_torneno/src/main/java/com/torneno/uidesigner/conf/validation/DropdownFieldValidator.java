package com.torneno.uidesigner.conf.validation;

public class DropdownFieldValidator {
  private final HasLabelPositionValidator hasLabelPositionValidator;
  private final CanonicalHasAlignValidator canonicalHasAlignValidator;

  public DropdownFieldValidator(HasLabelPositionValidator hasLabelPositionValidator, CanonicalHasAlignValidator canonicalHasAlignValidator) {
    this.hasLabelPositionValidator = hasLabelPositionValidator;
    this.canonicalHasAlignValidator = canonicalHasAlignValidator;
  }
}
