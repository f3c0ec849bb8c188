package com.torneno.uidesigner.conf.validation;

import com.torneno.uidesigner.conf.validation.opaqueid.OpaqueIdMakerDriver;

/**
 * Validates the toggle widget components of an interface.
 */
public class ToggleWidgetValidator {
  private final OpaqueIdMakerDriver opaqueIdMakerDriver;

  public ToggleWidgetValidator(OpaqueIdMakerDriver opaqueIdMakerDriver) {
    this.opaqueIdMakerDriver = opaqueIdMakerDriver;
  }
}
