/*
 * Gives EnumPropertyValidator the hooks for checking labelPosition against the LabelPosition
 * constants. On an invalid value, fail throws SAIL_VAL_INVALID_LABEL_POSITION with the component's
 * name and label, but not the rejected value.
 */
package com.torneno.core.expr.portable.validation;

import com.torneno.core.data.Record;
import com.torneno.core.expr.portable.cdt.LabelPosition;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

/**
 * Validates that a component has an appropriate labelPosition property.
 */
public final class HasLabelPositionValidator extends EnumPropertyValidator<LabelPosition> {

  @Override
  LabelPosition[] possibleValues() {
    return LabelPosition.values();
  }

  @Override
  void fail(Record component, String value) {
    throw Validators.fail(ErrorCode.SAIL_VAL_INVALID_LABEL_POSITION, componentName(component), Validators.label(component));
  }

  @Override
  String propertyName() {
    return "labelPosition";
  }

}
