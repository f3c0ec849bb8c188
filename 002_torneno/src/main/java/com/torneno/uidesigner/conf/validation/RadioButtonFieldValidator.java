/*
 * Keeps a label-position validator and a choice-layout validator, both passed to the constructor
 * and held in final fields, so each is set exactly once per instance.
 */
package com.torneno.uidesigner.conf.validation;

/**
 * Validates the radio button field components of an interface.
 */
public class RadioButtonFieldValidator {
  private final HasLabelPositionValidator hasLabelPositionValidator;
  private final HasChoiceLayoutValidator hasChoiceLayoutValidator;

  public RadioButtonFieldValidator(HasLabelPositionValidator hasLabelPositionValidator, HasChoiceLayoutValidator hasChoiceLayoutValidator) {
    this.hasLabelPositionValidator = hasLabelPositionValidator;
    this.hasChoiceLayoutValidator = hasChoiceLayoutValidator;
  }
}
