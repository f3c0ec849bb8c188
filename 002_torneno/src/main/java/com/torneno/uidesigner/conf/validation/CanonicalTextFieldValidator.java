/*
 * Keeps the label-position and alignment validators from its constructor in final fields, the same
 * two collaborators that the any link field and checkbox field validators take.
 */
package com.torneno.uidesigner.conf.validation;

/**
 * Validates the text field components of an interface.
 */
public class CanonicalTextFieldValidator {
  private final HasLabelPositionValidator hasLabelPositionValidator;
  private final CanonicalHasAlignValidator canonicalHasAlignValidator;

  public CanonicalTextFieldValidator(HasLabelPositionValidator hasLabelPositionValidator, CanonicalHasAlignValidator canonicalHasAlignValidator) {
    this.hasLabelPositionValidator = hasLabelPositionValidator;
    this.canonicalHasAlignValidator = canonicalHasAlignValidator;
  }
}
