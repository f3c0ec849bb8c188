/*
 * Fills in defaults for a paragraph field component record. The label position is checked or
 * defaulted through the injected label-position validator, and the refreshAfter property is
 * checked by a shared helper. A null refreshAfter is then set to "UNFOCUS". Each step may return a
 * new Record, so each result is reassigned before the next step reads it.
 */
package com.torneno.core.expr.portable.validation;

import com.torneno.core.data.Record;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.LabelPositions;

import java.util.Collections;
import java.util.Set;

public class CanonicalParagraphFieldValidator extends Validator {

  private final static String REFRESH_AFTER = "refreshAfter";
  private static Set<String> COMPONENT_NAMES;
  static {
    COMPONENT_NAMES = Collections.singleton("ParagraphField");
  }

  private final HasLabelPositionValidator hasLabelPosition;

  public CanonicalParagraphFieldValidator(HasLabelPositionValidator hasLabelPosition) {
    this.hasLabelPosition = hasLabelPosition;
  }

  @Override
  public Record validate(Record record, AppianScriptContext asc) {
    record = validateLabelPosition(record);
    Validators.validateRefreshAfterProperty("ParagraphField", record);
    Value refreshAfter = record.getValue(REFRESH_AFTER);
    // refreshAfter is defaulted only after the shared check, so that check sees the caller's own
    // value, including null.
    if (refreshAfter.isNull()) {
      record = record.set(asc.getSession(), REFRESH_AFTER, Type.STRING.valueOf("UNFOCUS"));
    }
    return record;
  }

  @Override
  public Set<String> getComponentNames() {
    return COMPONENT_NAMES;
  }

  private Record validateLabelPosition(Record record) {
    return hasLabelPosition.validate(record, LabelPositions.PARAGRAPH_FIELD);
  }

  @Override
  public String toString() {
    return "ParagraphField";
  }

}
