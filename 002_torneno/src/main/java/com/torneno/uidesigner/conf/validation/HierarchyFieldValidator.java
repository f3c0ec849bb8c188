package com.torneno.uidesigner.conf.validation;

/**
 * Validates the hierarchy field components of an interface.
 */
public class HierarchyFieldValidator {
  private final HasLabelPositionValidator hasLabelPositionValidator;

  public HierarchyFieldValidator(HasLabelPositionValidator hasLabelPositionValidator) {
    this.hasLabelPositionValidator = hasLabelPositionValidator;
  }
}
