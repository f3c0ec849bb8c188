/*
 * Keeps a label-position validator and a canonical align validator, both passed to the constructor
 * and held in final fields, so each is set exactly once per instance.
 */
package com.torneno.uidesigner.conf.validation;

/**
 * Validates the date picker field components of an interface.
 */
public class DatePickerFieldValidator {
  private final HasLabelPositionValidator hasLabelPositionValidator;
  private final CanonicalHasAlignValidator canonicalHasAlignValidator;

  public DatePickerFieldValidator(HasLabelPositionValidator hasLabelPositionValidator, CanonicalHasAlignValidator canonicalHasAlignValidator) {
    this.hasLabelPositionValidator = hasLabelPositionValidator;
    this.canonicalHasAlignValidator = canonicalHasAlignValidator;
  }
}
