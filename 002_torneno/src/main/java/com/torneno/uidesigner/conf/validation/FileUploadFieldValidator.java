package com.torneno.uidesigner.conf.validation;

public class FileUploadFieldValidator {
  private final HasLabelPositionValidator hasLabelPositionValidator;

  public FileUploadFieldValidator(HasLabelPositionValidator hasLabelPositionValidator) {
    this.hasLabelPositionValidator = hasLabelPositionValidator;
  }
}
