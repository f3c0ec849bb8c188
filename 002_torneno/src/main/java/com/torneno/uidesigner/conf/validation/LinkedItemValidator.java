package com.torneno.uidesigner.conf.validation;

import com.torneno.uidesigner.conf.validation.opaqueid.OpaqueIdMakerDriver;

/**
 * Validates the linked item components of an interface.
 */
public class LinkedItemValidator {
  private final OpaqueIdMakerDriver opaqueIdMakerDriver;

  public LinkedItemValidator(OpaqueIdMakerDriver opaqueIdMakerDriver) {
    this.opaqueIdMakerDriver = opaqueIdMakerDriver;
  }
}
