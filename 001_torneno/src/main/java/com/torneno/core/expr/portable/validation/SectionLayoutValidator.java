/*
 * Rejects a SectionLayout record that contains a nested SectionLayout, using the injected
 * ChildExaminer to search its children for that type. A record that passes is returned unchanged.
 */
package com.torneno.core.expr.portable.validation;

import com.torneno.core.data.Record;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.portable.cdt.SectionLayoutConstants;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.Collections;
import java.util.Set;

public class SectionLayoutValidator extends Validator {

  static private Set<String> COMPONENT_NAMES = Collections.singleton("SectionLayout");
  private final ChildExaminer examiner;

  public SectionLayoutValidator(final ChildExaminer examiner) {
    this.examiner = examiner;
  }

  @Override
  public Record validate(final Record r, final AppianScriptContext evalContext) {
    // A nested SectionLayout found anywhere the examiner looks stops evaluation with an
    // ExpressionRuntimeException carrying the nesting error code.
    if (examiner.containsChildType(r, SectionLayoutConstants.QNAME)) {
      throw new ExpressionRuntimeException(ErrorCode.TYPE_VALIDATION_SECTION_LAYOUT_CONTAINS_SECTION_LAYOUT);
    }
    // Nothing is rewritten, so the same record instance is returned.
    return r;
  }

  @Override
  public Set<String> getComponentNames() {
    return COMPONENT_NAMES;
  }

}
