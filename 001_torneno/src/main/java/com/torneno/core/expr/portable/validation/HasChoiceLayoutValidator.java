/*
 * Gives EnumPropertyValidator the hooks for checking a record's choiceLayout property. The allowed
 * values are the RadioButtonChoiceLayout constants. An invalid value makes fail throw
 * SAIL_VAL_INVALID_CHOICE_LAYOUT with the component's label and the rejected value.
 */
package com.torneno.core.expr.portable.validation;

import com.torneno.core.data.Record;
import com.torneno.core.expr.portable.cdt.RadioButtonChoiceLayout;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

/**
 * Validates that components have an appropriate choiceLayout property.
 */
public final class HasChoiceLayoutValidator extends EnumPropertyValidator<RadioButtonChoiceLayout> {

  private static final String CHOICE_LAYOUT = "choiceLayout";

  @Override
  RadioButtonChoiceLayout[] possibleValues() {
    return RadioButtonChoiceLayout.values();
  }

  @Override
  void fail(Record hasChoiceLayout, String value) {
    throw Validators.fail(ErrorCode.SAIL_VAL_INVALID_CHOICE_LAYOUT, Validators.label(hasChoiceLayout), value);
  }

  @Override
  String propertyName() {
    return CHOICE_LAYOUT;
  }
}
