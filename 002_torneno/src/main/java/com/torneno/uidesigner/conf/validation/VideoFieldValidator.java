package com.torneno.uidesigner.conf.validation;

public class VideoFieldValidator {
  private final HasLabelPositionValidator hasLabelPositionValidator;

  public VideoFieldValidator(HasLabelPositionValidator hasLabelPositionValidator) {
    this.hasLabelPositionValidator = hasLabelPositionValidator;
  }
}
