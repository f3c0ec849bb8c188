/*
 * Keeps an OpaqueIdMakerDriver and a ChildExaminer, both passed to the constructor and held in
 * final fields, so neither can be replaced after construction.
 */
package com.torneno.uidesigner.conf.validation;

import com.torneno.uidesigner.conf.validation.opaqueid.OpaqueIdMakerDriver;

/**
 * Validates the menu layout components of an interface.
 */
public class MenuLayoutValidator {
  private final OpaqueIdMakerDriver opaqueIdMakerDriver;
  private final ChildExaminer examiner;

  public MenuLayoutValidator(OpaqueIdMakerDriver opaqueIdMakerDriver, ChildExaminer examiner) {
    this.opaqueIdMakerDriver = opaqueIdMakerDriver;
    this.examiner = examiner;
  }
}
