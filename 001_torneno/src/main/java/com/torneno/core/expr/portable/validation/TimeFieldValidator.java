/*
 * Validates TimeField records by passing each one to a shared HasLabelPositionValidator together
 * with the time-field label-position set. It returns whatever that validator returns.
 */
package com.torneno.core.expr.portable.validation;

import com.torneno.core.data.Record;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.portable.cdt.LabelPositions;

import java.util.Collections;
import java.util.Set;

public class TimeFieldValidator extends Validator {

  private static final String TIME_FIELD = "TimeField";
  /**
   * The single component name this validator answers for, which toString also reports.
   */
  static private Set<String> COMPONENT_NAMES = Collections.singleton(TIME_FIELD);
  private final HasLabelPositionValidator hasLabelPosition;

  public TimeFieldValidator(final HasLabelPositionValidator hasLabelPosition) {
    this.hasLabelPosition = hasLabelPosition;
  }

  @Override
  public Record validate(final Record in, final AppianScriptContext evalContext) {
    return validateLabelPosition(in);
  }

  @Override
  public Set<String> getComponentNames() {
    return COMPONENT_NAMES;
  }

  private Record validateLabelPosition(final Record in) {
    // The label-position result is this validator's whole result, with no other checks run.
    return hasLabelPosition.validate(in, LabelPositions.TIME_FIELD);
  }

  @Override
  public String toString() {
    return TIME_FIELD;
  }

}
