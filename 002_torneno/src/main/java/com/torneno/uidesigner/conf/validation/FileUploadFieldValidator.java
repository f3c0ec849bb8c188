package com.torneno.uidesigner.conf.validation;

/**
 * Validates the file upload field components of an interface.
 */
public class FileUploadFieldValidator {
  private final HasLabelPositionValidator hasLabelPositionValidator;

  public FileUploadFieldValidator(HasLabelPositionValidator hasLabelPositionValidator) {
    this.hasLabelPositionValidator = hasLabelPositionValidator;
  }
}
