package com.torneno.uidesigner.conf.validation;

public class ExpressionEditorFieldValidator {
  private final HasLabelPositionValidator hasLabelPositionValidator;

  public ExpressionEditorFieldValidator(HasLabelPositionValidator hasLabelPositionValidator) {
    this.hasLabelPositionValidator = hasLabelPositionValidator;
  }
}
