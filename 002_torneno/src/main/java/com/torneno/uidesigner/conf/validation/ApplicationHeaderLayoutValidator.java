package com.torneno.uidesigner.conf.validation;

import com.torneno.uidesigner.conf.validation.opaqueid.OpaqueIdMakerDriver;

/**
 * Validates the application header layout components of an interface.
 */
public class ApplicationHeaderLayoutValidator {
  private final OpaqueIdMakerDriver opaqueIdMakerDriver;

  public ApplicationHeaderLayoutValidator(OpaqueIdMakerDriver opaqueIdMakerDriver) {
    this.opaqueIdMakerDriver = opaqueIdMakerDriver;
  }
}
