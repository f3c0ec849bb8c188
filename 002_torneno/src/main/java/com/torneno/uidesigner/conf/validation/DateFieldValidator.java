package com.torneno.uidesigner.conf.validation;

public class DateFieldValidator {
  private final CanonicalHasAlignValidator canonicalHasAlignValidator;

  public DateFieldValidator(CanonicalHasAlignValidator canonicalHasAlignValidator) {
    this.canonicalHasAlignValidator = canonicalHasAlignValidator;
  }
}
