/*
 * Validates a multiple-dropdown record. It applies the dropdown's default label position, then
 * runs the inherited choice checks. The hook methods give the base class this component's default
 * position and its two error codes.
 */
package com.torneno.core.expr.portable.validation;

import com.torneno.core.data.Record;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.portable.cdt.LabelPosition;
import com.torneno.core.expr.portable.cdt.LabelPositions;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.Collections;
import java.util.Set;

public final class MultipleDropdownFieldValidator extends AbstractMultiIndexSelectionFieldValidator {
  private static Set<String> COMPONENT_NAMES = Collections.singleton("MultipleDropdownField");

  public MultipleDropdownFieldValidator(HasLabelPositionValidator hasLabelPosition) {
    super(hasLabelPosition);
  }
  
  @Override
  public Record validate(Record input, AppianScriptContext asc) {
    // The label-position step returns a new record, so choices are checked on the record that gets
    // returned.
    input = validateLabelPosition(input);
    validateChoices(input);
    
    return input;
    
  }

  @Override
  public Set<String> getComponentNames() {
    return COMPONENT_NAMES;
  }
  
  @Override
  LabelPosition defaultLabelPosition() {
    return LabelPositions.MULTIPLE_DROPDOWN_FIELD;
  }

  /**
   * This code is reported when a selected index is outside the choices.
   */
  @Override
  ErrorCode getErrorCodeForValueIndexIsInvalid() {
    return ErrorCode.SAIL_VAL_MULTI_DROPDOWN_VALUE_VALID_INDEX;
  }

  /**
   * This code is reported when the selected values contain a null.
   */
  @Override
  ErrorCode getErrorCodeForValueContainsNull() {
    return ErrorCode.SAIL_VAL_MULTI_DROPDOWN_VALUE_CONTAINS_NULL;
  }

  @Override
  public String toString() {
    return "MultipleDropdownField";
  }
}
