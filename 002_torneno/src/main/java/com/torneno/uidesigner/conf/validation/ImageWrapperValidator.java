package com.torneno.uidesigner.conf.validation;

import com.torneno.uidesigner.conf.validation.opaqueid.OpaqueIdMakerDriver;

/**
 * Validates the image wrapper components of an interface.
 */
public class ImageWrapperValidator {
  private final OpaqueIdMakerDriver opaqueIdMakerDriver;

  public ImageWrapperValidator(OpaqueIdMakerDriver opaqueIdMakerDriver) {
    this.opaqueIdMakerDriver = opaqueIdMakerDriver;
  }
}
