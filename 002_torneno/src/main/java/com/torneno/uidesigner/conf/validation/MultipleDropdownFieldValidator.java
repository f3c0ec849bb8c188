package com.torneno.uidesigner.conf.validation;

public class MultipleDropdownFieldValidator {
  private final HasLabelPositionValidator hasLabelPositionValidator;

  public MultipleDropdownFieldValidator(HasLabelPositionValidator hasLabelPositionValidator) {
    this.hasLabelPositionValidator = hasLabelPositionValidator;
  }
}
