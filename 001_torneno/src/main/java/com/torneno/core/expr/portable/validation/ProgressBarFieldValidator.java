/*
 * Validates a progress bar record by applying the label-position validator with the progress bar's
 * default position. The result comes back with no other checks.
 */
package com.torneno.core.expr.portable.validation;

import com.torneno.core.data.Record;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.portable.cdt.LabelPositions;

import java.util.Collections;
import java.util.Set;

public class ProgressBarFieldValidator extends Validator {
  private static Set<String> COMPONENT_NAMES = Collections.singleton("ProgressBarField");
  private final HasLabelPositionValidator hasLabelPosition;

  public ProgressBarFieldValidator(HasLabelPositionValidator hasLabelPosition) {
    this.hasLabelPosition = hasLabelPosition;
  }
  
  @Override
  public Record validate(Record record, AppianScriptContext asc) {
    record = validateAndDefaultLabelPosition(record);
    return record;
  }

  @Override
  public Set<String> getComponentNames() {
    return COMPONENT_NAMES;
  }

  /**
   * The validator may return a different record, so the caller must use the returned one.
   */
  private Record validateAndDefaultLabelPosition(Record record) {
    return hasLabelPosition.validate(record, LabelPositions.PROGRESS_BAR_FIELD);
  }

  @Override
  public String toString() {
    return "ProgressBarField";
  }
}
