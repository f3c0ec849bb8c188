/*
 * Hands each DateField record to the shared alignment check passed to the constructor, and reports
 * the same component name from both getComponentNames and toString, so the name it matches and the
 * name it prints stay the same.
 */
package com.torneno.core.expr.portable.validation;

import com.torneno.core.data.Record;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.portable.cdt.Align;

import java.util.Collections;
import java.util.Set;

/**
 * Checks the alignment of a DateField (default Align.DEFAULT).
 */
public class DateFieldValidator extends Validator {

  private static final String DATE_FIELD = "DateField";
  /**
   * A one-element set that cannot be changed, holding only the DateField name.
   */
  private static Set<String> COMPONENT_NAMES = Collections.singleton(DATE_FIELD);
  private final CanonicalHasAlignValidator canHasAlignment;

  public DateFieldValidator(CanonicalHasAlignValidator canHasAlignment) {
    this.canHasAlignment = canHasAlignment;
  }

  @Override
  public Record validate(Record record, AppianScriptContext context) {
    // The check receives only the record and the default alignment, and its result is returned as
    // it is.
    return canHasAlignment.validate(record, Align.DEFAULT);
  }

  @Override
  public Set<String> getComponentNames() {
    return COMPONENT_NAMES;
  }

  @Override
  public String toString() {
    return DATE_FIELD;
  }
}
