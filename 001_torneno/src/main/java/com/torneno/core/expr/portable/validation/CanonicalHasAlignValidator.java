/*
 * Supplies the hooks for checking the align property against every Align value, throwing
 * SAIL_INVALID_ALIGN with the component name, label and rejected value.
 */
package com.torneno.core.expr.portable.validation;

import com.torneno.core.data.Record;
import com.torneno.core.expr.portable.cdt.Align;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

public final class CanonicalHasAlignValidator extends EnumPropertyValidator<Align> {

  @Override
  String propertyName() {
    return "align";
  }

  @Override
  Align[] possibleValues() {
    return Align.values();
  }

  @Override
  void fail(Record has, String givenValue) {
    throw Validators.fail(ErrorCode.SAIL_INVALID_ALIGN, componentName(has), Validators.label(has), givenValue);
  }
}
