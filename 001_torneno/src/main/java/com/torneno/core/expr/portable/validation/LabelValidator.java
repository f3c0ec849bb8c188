/*
 * Binds the shared alignment check to Label components, taking the component name from the local
 * part of the Label qualified name rather than writing it out here.
 */
package com.torneno.core.expr.portable.validation;

import com.torneno.core.data.Record;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.portable.cdt.Align;
import com.torneno.core.expr.portable.cdt.LabelConstants;

import java.util.Collections;
import java.util.Set;

/**
 * Checks the alignment of a Label (default Align.DEFAULT).
 */
public class LabelValidator extends Validator {

  /**
   * Worked out once when the class loads, so a change to LabelConstants.QNAME changes the one name
   * this validator reports.
   */
  private static Set<String> COMPONENT_NAMES = Collections.singleton(LabelConstants.QNAME.getLocalPart());
  private final CanonicalHasAlignValidator canHasAlignment;

  public LabelValidator(CanonicalHasAlignValidator canHasAlignment) {
    this.canHasAlignment = canHasAlignment;
  }

  @Override
  public Record validate(Record record, AppianScriptContext context) {
    return canHasAlignment.validate(record, Align.DEFAULT);
  }

  @Override
  public Set<String> getComponentNames() {
    return COMPONENT_NAMES;
  }

  @Override
  public String toString() {
    // Unlike the component name, the string form is the class's simple name, LabelValidator.
    return LabelValidator.class.getSimpleName();
  }
}
