package com.torneno.uidesigner.conf.validation;

public class LabelValidator {
  private final CanonicalHasAlignValidator canonicalHasAlignValidator;

  public LabelValidator(CanonicalHasAlignValidator canonicalHasAlignValidator) {
    this.canonicalHasAlignValidator = canonicalHasAlignValidator;
  }
}
