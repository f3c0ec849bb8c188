package com.torneno.uidesigner.conf.validation;

public class CheckboxFieldValidator {
  private final HasLabelPositionValidator hasLabelPositionValidator;
  private final CanonicalHasAlignValidator canonicalHasAlignValidator;

  public CheckboxFieldValidator(HasLabelPositionValidator hasLabelPositionValidator, CanonicalHasAlignValidator canonicalHasAlignValidator) {
    this.hasLabelPositionValidator = hasLabelPositionValidator;
    this.canonicalHasAlignValidator = canonicalHasAlignValidator;
  }
}
