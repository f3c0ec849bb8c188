/*
 * Validates SectionLayout2 component records. Using the injected ChildExaminer, it rejects a
 * record that contains a SectionLayout2 child unless the record's allowNesting field is non-zero.
 * Any other record is returned unchanged.
 */
package com.torneno.core.expr.portable.validation;

import com.torneno.core.data.Record;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.portable.cdt.SectionLayout2Constants;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.Collections;
import java.util.Set;

public class SectionLayout2Validator extends Validator {

  /**
   * These are the component names this validator reports through getComponentNames.
   */
  private static final Set<String> COMPONENT_NAMES = Collections.singleton("SectionLayout2");
  private static final String ALLOW_NESTING = "allowNesting";

  /**
   * The examiner decides what counts as containing a child of a given type.
   */
  private final ChildExaminer examiner;
  
  public SectionLayout2Validator(ChildExaminer examiner) {
    this.examiner = examiner;
  }
  
  
  @Override
  public Record validate(final Record value, final AppianScriptContext context) {
    // The cast assumes the field holds an Integer or null; a missing field reads as null and so
    // disallows nesting.
    Integer allowNesting = (Integer) value.get(ALLOW_NESTING);

    // nested section layouts are only allowed when allowNesting is set to a non-zero value
    if (examiner.containsChildType(value, SectionLayout2Constants.QNAME) &&
        (allowNesting == null || (allowNesting != null && allowNesting.intValue() == 0))) {
      // An allowNesting of 1 lets a nested section pass, while null or 0 ends evaluation with this
      // error.
      throw new ExpressionRuntimeException(ErrorCode.TYPE_VALIDATION_SECTION_LAYOUT_CONTAINS_SECTION_LAYOUT);
    }
    return value;
  }

  @Override
  public Set<String> getComponentNames() {
    return COMPONENT_NAMES;
  }
    
}
