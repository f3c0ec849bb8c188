package com.torneno.uidesigner.conf.validation;

import com.torneno.uidesigner.conf.validation.opaqueid.OpaqueIdMakerDriver;

/**
 * Validates the picker suggestion components of an interface.
 */
public class PickerSuggestionValidator {
  private final OpaqueIdMakerDriver opaqueIdMakerDriver;

  public PickerSuggestionValidator(OpaqueIdMakerDriver opaqueIdMakerDriver) {
    this.opaqueIdMakerDriver = opaqueIdMakerDriver;
  }
}
