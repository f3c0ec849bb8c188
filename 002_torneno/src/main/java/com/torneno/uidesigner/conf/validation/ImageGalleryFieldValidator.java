package com.torneno.uidesigner.conf.validation;

public class ImageGalleryFieldValidator {
  private final HasLabelPositionValidator hasLabelPositionValidator;

  public ImageGalleryFieldValidator(HasLabelPositionValidator hasLabelPositionValidator) {
    this.hasLabelPositionValidator = hasLabelPositionValidator;
  }
}
