package com.torneno.uidesigner.conf.validation;

/**
 * Validates the video field components of an interface.
 */
public class VideoFieldValidator {
  private final HasLabelPositionValidator hasLabelPositionValidator;

  public VideoFieldValidator(HasLabelPositionValidator hasLabelPositionValidator) {
    this.hasLabelPositionValidator = hasLabelPositionValidator;
  }
}
