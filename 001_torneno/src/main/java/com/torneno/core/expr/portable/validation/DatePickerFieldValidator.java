/*
 * Validates a DatePickerField record in a fixed order. First the label position is checked through
 * HasLabelPositionValidator with the date-picker positions, then value alignment through
 * CanonicalHasAlignValidator with Align.DEFAULT, and finally the value's type. Each delegate
 * returns a record that replaces the current one, so later steps see earlier normalisation and
 * validate returns the last result.
 */
package com.torneno.core.expr.portable.validation;

import com.torneno.core.data.Record;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.Align;
import com.torneno.core.expr.portable.cdt.LabelPositions;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.Collections;
import java.util.Set;

public class DatePickerFieldValidator extends Validator {

  private static final String DATE_PICKER_FIELD = "DatePickerField";
  private static Set<String> COMPONENT_NAMES = Collections.singleton(DATE_PICKER_FIELD);
  /**
   * Supplied through the constructor; this class keeps no other state, so one instance can serve
   * any number of records.
   */
  private final HasLabelPositionValidator hasLabelPosition;
  private final CanonicalHasAlignValidator canHasValueAlignment;
  
  public DatePickerFieldValidator(HasLabelPositionValidator canHasLabel, CanonicalHasAlignValidator canHasValueAlignment) {
    this.hasLabelPosition = canHasLabel;
    this.canHasValueAlignment = canHasValueAlignment;
  }

  @Override
  public Record validate(Record record, AppianScriptContext context) {
    // Reassigning matters because the delegates return the record that later steps and the caller
    // must use.
    record = validateLabelPosition(record);
    record = validateValueAlignment(record);
    // Runs after both normalising steps; a failure names the field by its label.
    validateValue(Validators.value(record, "value"), record);
    return record;
  }
  
  @Override
  public Set<String> getComponentNames() {
    return COMPONENT_NAMES;
  }
  
  private Record validateLabelPosition(Record record) {
    return hasLabelPosition.validate(record, LabelPositions.DATE_PICKER_FIELD);
  }

  private void validateValue(Value value, Record datePickerField) {
    // A null value is accepted; otherwise the wrapped variant must be text, a date or of null
    // type.
    if (!value.isNull() && !isTextOrDate(value)) {
      throw Validators.fail(ErrorCode.TYPE_VALIDATION_DATEPICKERFIELD_INVALID_VALUE_TYPE, Validators.label(datePickerField));
    }
  }

  /**
   * Assumes the value wraps a Variant. A variant of null type passes, as well as STRING and DATE.
   */
  private boolean isTextOrDate(Value value) {
    Variant variant = (Variant) value.getValue();
    Type type = variant.getType();
    return Type.STRING.equals(type) || Type.DATE.equals(type) || Type.NULL.equals(type);
  }

  /**
   * Align.DEFAULT is the alignment handed to the canonical validator for this field.
   */
  private Record validateValueAlignment(Record record) {
    return canHasValueAlignment.validate(record, Align.DEFAULT);
  }

  /**
   * Returns the component name, which matches the single entry in COMPONENT_NAMES.
   */
  @Override
  public String toString() {
    return DATE_PICKER_FIELD;
  }
}
