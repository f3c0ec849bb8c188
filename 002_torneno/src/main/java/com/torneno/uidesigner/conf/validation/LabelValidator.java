package com.torneno.uidesigner.conf.validation;

/**
 * Validates the label components of an interface.
 */
public class LabelValidator {
  private final CanonicalHasAlignValidator canonicalHasAlignValidator;

  public LabelValidator(CanonicalHasAlignValidator canonicalHasAlignValidator) {
    this.canonicalHasAlignValidator = canonicalHasAlignValidator;
  }
}
