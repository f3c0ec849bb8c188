package com.torneno.uidesigner.conf.validation;

public class DateTimePickerFieldValidator {
  private final HasLabelPositionValidator hasLabelPositionValidator;

  public DateTimePickerFieldValidator(HasLabelPositionValidator hasLabelPositionValidator) {
    this.hasLabelPositionValidator = hasLabelPositionValidator;
  }
}
