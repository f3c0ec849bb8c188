/*
 * Runs the label-position check with the date-time picker positions, then checks the value type.
 * React clients skip the type check entirely.
 */
package com.torneno.core.expr.portable.validation;

import com.torneno.core.data.Record;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.LabelPositions;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.Collections;
import java.util.Set;

/**
 * Checks label position and checks that the value is null, text or a timestamp.
 */
public class DateTimePickerFieldValidator extends Validator {

  private static final String DATE_TIME_PICKER_FIELD = "DateTimePickerField";
  private static Set<String> COMPONENT_NAMES = Collections.singleton(DATE_TIME_PICKER_FIELD);
  /**
   * Supplied by the constructor and used only for the label-position step.
   */
  private final HasLabelPositionValidator hasLabelPosition;
  
  public DateTimePickerFieldValidator(HasLabelPositionValidator hasLabelPosition) {
    this.hasLabelPosition = hasLabelPosition;
  }

  @Override
  public Record validate(Record record, AppianScriptContext context) {
    // Reassigned because the label validator returns the record the rest of validate and the
    // caller use.
    record = validateLabelPosition(record);
    validateValue(Validators.value(record, "value"), record, context);
    return record;
  }
  
  @Override
  public Set<String> getComponentNames() {
    return COMPONENT_NAMES;
  }
  
  private Record validateLabelPosition(Record record) {
    return hasLabelPosition.validate(record, LabelPositions.DATE_TIME_PICKER_FIELD);
  }

  private void validateValue(Value value, Record dateTimePickerField, AppianScriptContext context) {
    // All three conditions must hold to fail. For example, an integer value fails for a non-React
    // client, but the same value passes for a React client.
    if (!value.isNull() && !isTextOrDateTime(value) && !Validators.isReactClient(context)) {
      throw Validators.fail(ErrorCode.TYPE_VALIDATION_DATETIMEPICKERFIELD_INVALID_VALUE_TYPE, Validators.label(dateTimePickerField));
    }
  }

  /**
   * Assumes the value wraps a Variant. A variant of null type passes, as well as STRING and
   * TIMESTAMP.
   */
  private boolean isTextOrDateTime(Value value) {
    Variant variant = (Variant) value.getValue();
    Type type = variant.getType();
    return Type.STRING.equals(type) || Type.TIMESTAMP.equals(type) || Type.NULL.equals(type);
  }

  @Override
  public String toString() {
    return DATE_TIME_PICKER_FIELD;
  }
}
