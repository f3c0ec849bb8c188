package com.torneno.uidesigner.conf.validation;

/**
 * Validates the expression editor field components of an interface.
 */
public class ExpressionEditorFieldValidator {
  private final HasLabelPositionValidator hasLabelPositionValidator;

  public ExpressionEditorFieldValidator(HasLabelPositionValidator hasLabelPositionValidator) {
    this.hasLabelPositionValidator = hasLabelPositionValidator;
  }
}
