/*
 * Validates text field and encrypted text field records, and one instance serves both names
 * through its component-name set. The label position is checked or defaulted first, and then the
 * refreshAfter property is checked. Null refreshAfter and keyboard values are filled with
 * "UNFOCUS" and "STANDARD". Alignment is checked against the default last. Each step may return a
 * new Record, which the next step reads.
 */
package com.torneno.core.expr.portable.validation;

import com.torneno.core.data.Record;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.Align;
import com.torneno.core.expr.portable.cdt.LabelPositions;
import com.torneno.core.expr.portable.common.Session;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class CanonicalTextFieldValidator extends Validator {

  /**
   * The set is built once at class load and wrapped as unmodifiable, so callers of
   * getComponentNames cannot add names to it.
   */
  private static Set<String> COMPONENT_NAMES = generateComponentNames();

  private final static String REFRESH_AFTER = "refreshAfter";
  private final static String KEYBOARD = "keyboard";

  private final HasLabelPositionValidator hasLabelPosition;
  private final CanonicalHasAlignValidator canHasAlign;

  private static Set<String> generateComponentNames() {
    Set<String> componentNames = new HashSet<String>();
    componentNames.add("EncryptedTextField");
    componentNames.add("TextField");
    return Collections.unmodifiableSet(componentNames);
  }

  public CanonicalTextFieldValidator(HasLabelPositionValidator hasLabelPosition, CanonicalHasAlignValidator canHasAlign) {
    this.hasLabelPosition = hasLabelPosition;
    this.canHasAlign = canHasAlign;
  }

  @Override
  public Record validate(Record record, AppianScriptContext asc) {
    // A null context is accepted here, and the session passed to record.set is then null.
    Session session = asc != null? asc.getSession() : null;
    record = validateLabelPosition(record);
    // The shared check is given "TextField" as the name even when the record is an encrypted text
    // field.
    Validators.validateRefreshAfterProperty("TextField", record);
    Value refreshAfter = record.getValue(REFRESH_AFTER);
    if (refreshAfter == null || refreshAfter.isNull()) {
      record = record.set(session, REFRESH_AFTER, Type.STRING.valueOf("UNFOCUS"));
    }
    Value keyboard = record.getValue(KEYBOARD);
    if (keyboard.isNull()) {
      record = record.set(session, KEYBOARD, Type.STRING.valueOf("STANDARD"));
    }
    record = validateAlign(record);
    return record;
  }

  @Override
  public Set<String> getComponentNames() {
    return COMPONENT_NAMES;
  }

  private Record validateLabelPosition(Record record) {
    return hasLabelPosition.validate(record, LabelPositions.TEXT_FIELD);
  }

  private Record validateAlign(Record record) {
    return canHasAlign.validate(record, Align.DEFAULT);
  }

}
