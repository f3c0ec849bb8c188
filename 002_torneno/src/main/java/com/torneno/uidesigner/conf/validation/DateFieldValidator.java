package com.torneno.uidesigner.conf.validation;

/**
 * Validates the date field components of an interface.
 */
public class DateFieldValidator {
  private final CanonicalHasAlignValidator canonicalHasAlignValidator;

  public DateFieldValidator(CanonicalHasAlignValidator canonicalHasAlignValidator) {
    this.canonicalHasAlignValidator = canonicalHasAlignValidator;
  }
}
