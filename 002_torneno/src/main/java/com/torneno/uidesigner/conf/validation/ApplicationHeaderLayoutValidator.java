package com.torneno.uidesigner.conf.validation;

import com.torneno.uidesigner.conf.validation.opaqueid.OpaqueIdMakerDriver;

public class ApplicationHeaderLayoutValidator {
  private final OpaqueIdMakerDriver opaqueIdMakerDriver;

  public ApplicationHeaderLayoutValidator(OpaqueIdMakerDriver opaqueIdMakerDriver) {
    this.opaqueIdMakerDriver = opaqueIdMakerDriver;
  }
}
