package com.torneno.uidesigner.conf.validation;

/**
 * Validates the date time picker field components of an interface.
 */
public class DateTimePickerFieldValidator {
  private final HasLabelPositionValidator hasLabelPositionValidator;

  public DateTimePickerFieldValidator(HasLabelPositionValidator hasLabelPositionValidator) {
    this.hasLabelPositionValidator = hasLabelPositionValidator;
  }
}
