/*
 * Holds the label-position and alignment validators it builds on, both fixed at construction;
 * CanonicalTextFieldValidator and CheckboxFieldValidator take the same pair.
 */
package com.torneno.uidesigner.conf.validation;

/**
 * Validates the any link field components of an interface.
 */
public class AnyLinkFieldValidator {
  private final HasLabelPositionValidator hasLabelPositionValidator;
  private final CanonicalHasAlignValidator canonicalHasAlignValidator;

  public AnyLinkFieldValidator(HasLabelPositionValidator hasLabelPositionValidator, CanonicalHasAlignValidator canonicalHasAlignValidator) {
    this.hasLabelPositionValidator = hasLabelPositionValidator;
    this.canonicalHasAlignValidator = canonicalHasAlignValidator;
  }
}
