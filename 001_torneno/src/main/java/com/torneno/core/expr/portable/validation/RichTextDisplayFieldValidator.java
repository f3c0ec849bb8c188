/*
 * Validates RichTextDisplayField records by passing each one to a shared HasLabelPositionValidator
 * together with the rich-text label-position set. It returns whatever that validator returns.
 */
package com.torneno.core.expr.portable.validation;

import com.torneno.core.data.Record;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.portable.cdt.LabelPositions;

import java.util.Collections;
import java.util.Set;

public class RichTextDisplayFieldValidator extends Validator {

  /**
   * The single component name this validator answers for; getComponentNames returns this set.
   */
  static private Set<String> COMPONENT_NAMES = Collections.singleton("RichTextDisplayField");
  private final HasLabelPositionValidator hasLabelPosition;

  public RichTextDisplayFieldValidator(final HasLabelPositionValidator hasLabelPosition) {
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
    return hasLabelPosition.validate(in, LabelPositions.RICHTEXT_DISPLAY_FIELD);
  }

  @Override
  public String toString() {
    return "RichTextDisplayField";
  }

}
