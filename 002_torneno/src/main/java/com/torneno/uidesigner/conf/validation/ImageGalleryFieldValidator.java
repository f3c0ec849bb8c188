package com.torneno.uidesigner.conf.validation;

/**
 * Validates the image gallery field components of an interface.
 */
public class ImageGalleryFieldValidator {
  private final HasLabelPositionValidator hasLabelPositionValidator;

  public ImageGalleryFieldValidator(HasLabelPositionValidator hasLabelPositionValidator) {
    this.hasLabelPositionValidator = hasLabelPositionValidator;
  }
}
