package com.torneno.uidesigner.conf.validation;

import com.torneno.uidesigner.conf.validation.opaqueid.OpaqueIdMakerDriver;

public class PickerFieldValidator {
  private final HasLabelPositionValidator hasLabelPositionValidator;
  private final OpaqueIdMakerDriver opaqueIdMakerDriver;

  public PickerFieldValidator(HasLabelPositionValidator hasLabelPositionValidator, OpaqueIdMakerDriver opaqueIdMakerDriver) {
    this.hasLabelPositionValidator = hasLabelPositionValidator;
    this.opaqueIdMakerDriver = opaqueIdMakerDriver;
  }
}
