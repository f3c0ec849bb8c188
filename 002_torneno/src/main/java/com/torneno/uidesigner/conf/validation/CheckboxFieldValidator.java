/*
 * Takes the same two validators as the text field validator, label position and alignment, and
 * holds them unchanged for its lifetime, so one instance of each can back all three field
 * validators.
 */
package com.torneno.uidesigner.conf.validation;

/**
 * Validates the checkbox field components of an interface.
 */
public class CheckboxFieldValidator {
  private final HasLabelPositionValidator hasLabelPositionValidator;
  private final CanonicalHasAlignValidator canonicalHasAlignValidator;

  public CheckboxFieldValidator(HasLabelPositionValidator hasLabelPositionValidator, CanonicalHasAlignValidator canonicalHasAlignValidator) {
    this.hasLabelPositionValidator = hasLabelPositionValidator;
    this.canonicalHasAlignValidator = canonicalHasAlignValidator;
  }
}
