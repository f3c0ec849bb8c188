/*
 * Validates checkbox field records. It checks or defaults the label position, then checks
 * alignment against the default, then checks the choices, and each step feeds its returned record
 * to the next. Label-position and choice handling come from the multi-index selection base class.
 * This class supplies the checkbox default label position and the checkbox error codes for an
 * invalid value index and for a value that contains null.
 */
package com.torneno.core.expr.portable.validation;

import com.torneno.core.data.Record;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.portable.cdt.Align;
import com.torneno.core.expr.portable.cdt.LabelPosition;
import com.torneno.core.expr.portable.cdt.LabelPositions;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.Collections;
import java.util.Set;

/**
 * <p>Validates the Checkbox field: label position, alignment and choices.
 */

public final class CheckboxFieldValidator extends AbstractMultiIndexSelectionFieldValidator {

  private final CanonicalHasAlignValidator hasAlign;
  /**
   * A one-element immutable set, so this validator is listed for CheckboxField only.
   */
  private static Set<String> COMPONENT_NAMES;
  static {
    COMPONENT_NAMES = Collections.singleton("CheckboxField");
  }

  public CheckboxFieldValidator(HasLabelPositionValidator hasLabelPosition, CanonicalHasAlignValidator hasAlign) {
    super(hasLabelPosition);
    this.hasAlign = hasAlign;
  }

  @Override
  public Record validate(Record checkboxField, AppianScriptContext asc) {
    checkboxField = validateLabelPosition(checkboxField);
    checkboxField = validateAlign(checkboxField);
    // Choices are checked last, on the record that already carries the label-position and
    // alignment results.
    checkboxField = validateChoices(checkboxField);
    return checkboxField;
  }

  @Override
  public Set<String> getComponentNames() {
    return COMPONENT_NAMES;
  }

  private Record validateAlign(Record checkboxField) {
    return hasAlign.validate(checkboxField, Align.DEFAULT);
  }

  @Override
  LabelPosition defaultLabelPosition() {
    return LabelPositions.CHECKBOX_FIELD;
  }

  @Override
  ErrorCode getErrorCodeForValueIndexIsInvalid() {
    return ErrorCode.SAIL_VAL_CHECKBOX_VALUE_VALID_INDEX;
  }

  @Override
  ErrorCode getErrorCodeForValueContainsNull() {
    return ErrorCode.SAIL_VAL_CHECKBOX_VALUE_CONTAINS_NULL;
  }

  @Override
  public String toString() {
    return "CheckboxField";
  }
}
