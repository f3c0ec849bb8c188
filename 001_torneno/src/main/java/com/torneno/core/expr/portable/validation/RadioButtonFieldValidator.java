/*
 * Validates a radio button record. It applies the label-position default, then checks the single
 * selected index against the number of choices. Finally it returns the record from the
 * choice-layout validator, with STACKED as the default layout. Each step passes the record it got
 * back to the next step.
 */
package com.torneno.core.expr.portable.validation;

import com.torneno.core.data.Record;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.portable.cdt.LabelPosition;
import com.torneno.core.expr.portable.cdt.LabelPositions;
import com.torneno.core.expr.portable.cdt.RadioButtonChoiceLayout;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.Collections;
import java.util.Set;

public class RadioButtonFieldValidator extends AbstractIndexSelectionFieldValidator {
  private static Set<String> COMPONENT_NAMES = Collections.singleton("RadioButtonField");
  private final HasChoiceLayoutValidator hasChoiceLayout;
      
  public RadioButtonFieldValidator(HasLabelPositionValidator hasLabelPosition, HasChoiceLayoutValidator hasChoiceLayout) {
    super(hasLabelPosition);
    this.hasChoiceLayout = hasChoiceLayout;
  }
  
  @Override
  public Record validate(Record input, AppianScriptContext asc) {
    input = validateLabelPosition(input);
    validateChoices(input);
    return validateChoiceLayout(input);
  }

  @Override
  public Set<String> getComponentNames() {
    return COMPONENT_NAMES;
  }
  
  @Override
  LabelPosition defaultLabelPosition() {
    return LabelPositions.RADIO_BUTTON_FIELD;
  }

  /**
   * With value 2 and 3 choices, the call reaches validateIndex(label, 3, 2). Only non-null values
   * other than Integer.MIN_VALUE reach the checks.
   */
  private void validateChoices(Record input) {
    String label = getLabel(input);
    Integer index = (Integer)input.get("value");
    // Do not check the index if it is null or Integer.MIN_VALUE
    if (index == null || index == Integer.MIN_VALUE) return;
    validateNullIndex(index, label);
    int choicesCount = getChoicesCount(input);
    validateIndex(label, choicesCount, index);
  }
  
  /**
   * The result of this call is the record returned by validate.
   */
  private Record validateChoiceLayout(Record input) {
    return hasChoiceLayout.validate(input, RadioButtonChoiceLayout.STACKED);
  }

  /**
   * This code is reported when the selected index does not fit the choices.
   */
  @Override
  ErrorCode getErrorCodeForValueIndexIsInvalid() {
    return ErrorCode.SAIL_VAL_RADIO_BUTTON_VALUE_VALID_INDEX;
  }

  /**
   * Throws UnsupportedOperationException if called.
   */
  @Override
  ErrorCode getErrorCodeForValueContainsNull() {
    throw new UnsupportedOperationException("This should never be invoked:" + RadioButtonFieldValidator.class.getCanonicalName());
  }
  
  @Override
  public String toString() {
    return "RadioButtonField";
  }
}
