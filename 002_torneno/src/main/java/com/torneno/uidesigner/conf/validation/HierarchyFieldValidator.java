package com.torneno.uidesigner.conf.validation;

public class HierarchyFieldValidator {
  private final HasLabelPositionValidator hasLabelPositionValidator;

  public HierarchyFieldValidator(HasLabelPositionValidator hasLabelPositionValidator) {
    this.hasLabelPositionValidator = hasLabelPositionValidator;
  }
}
