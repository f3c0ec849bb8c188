/*
 * Keeps a label-position validator and an OpaqueIdMakerDriver, both passed to the constructor and
 * held in final fields, so each is set exactly once per instance.
 */
package com.torneno.uidesigner.conf.validation;

import com.torneno.uidesigner.conf.validation.opaqueid.OpaqueIdMakerDriver;

/**
 * Validates the picker field components of an interface.
 */
public class PickerFieldValidator {
  private final HasLabelPositionValidator hasLabelPositionValidator;
  private final OpaqueIdMakerDriver opaqueIdMakerDriver;

  public PickerFieldValidator(HasLabelPositionValidator hasLabelPositionValidator, OpaqueIdMakerDriver opaqueIdMakerDriver) {
    this.hasLabelPositionValidator = hasLabelPositionValidator;
    this.opaqueIdMakerDriver = opaqueIdMakerDriver;
  }
}
