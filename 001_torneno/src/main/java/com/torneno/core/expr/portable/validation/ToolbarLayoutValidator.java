/*
 * Checks each entry in a ToolbarLayout record's buttons array. An entry must be non-null and, as
 * judged by Validators.isToolBarButtonKind, must be a toolbar button kind. Entries are dispatched
 * by runtime type, and a Value entry is unwrapped to the Record it holds. An entry of any
 * unhandled type fails with the invalid-type error. A null array passes, and the record is
 * returned unchanged.
 */
package com.torneno.core.expr.portable.validation;

import com.torneno.core.HasType;
import com.torneno.core.data.Nullable;
import com.torneno.core.data.Record;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.Collections;
import java.util.Set;

public class ToolbarLayoutValidator extends Validator {

  static private Set<String> COMPONENT_NAMES = Collections.singleton("ToolbarLayout");
  public static final String BUTTONS_PROPERTY_NAME = "buttons";
  /**
   * Names of the component kinds that the ToolbarLayout 'buttons' property can contain. Used for an error message.
   */
  private static final String TOOLBAR_BUTTON_KIND_NAMES = "ButtonWidget" + "," + "MenuLayout";
  private final ChildExaminer examiner;

  public ToolbarLayoutValidator(final ChildExaminer examiner) {
    this.examiner = examiner;
  }

  @Override
  public Record validate(final Record r, final AppianScriptContext evalContext) {
    validateButtons(buttons(r), r);
    return r;
  }

  @Override
  public Set<String> getComponentNames() {
    return COMPONENT_NAMES;
  }

  private Value buttons(final Record r) {
    return Validators.value(r, BUTTONS_PROPERTY_NAME);
  }

  private void validateButtons(final Value buttons, final Record r) {
    // A null array means no buttons and passes; only the elements of a present array are checked.
    Object[] a = (Object[])buttons.getValue();
    if (a != null) {
      int index = 0;
      for (Object o : a) {
        // index is the 0-based position of the entry and is reported in the invalid-type error.
        validateButton(o, index++, r);
      }
    }

  }

  private void validateButton(final Object value, final int index, final Record r) {
    // failButtonNull always throws, so a null entry never reaches the type dispatch below.
    if (null == value) {
      failButtonNull(r);
    }

    if (value instanceof Variant) {
      validateButton((Variant)value, index, r);
    }
    else if (value instanceof Value) {
      validateButton((Value)value, index, r);
    }
    else if (value instanceof Record) {
      validateButton((Record)value, index, r);
    } else {
      // Unexpected element type.
      throw failInvalidButtonType(null, index);
    }
  }

  /**
   * The payload is cast to Record and then gets the same null and kind checks as a bare record
   * entry.
   */
  private void validateButton(final Value v, final int index, final Record r) {
    // Unwrap the record held by the value.
    validateButton((Record) v.getValue(), index, r);
  }

  private void validateButton(final Record v, final int index, final Record r) {

    // A record that reports null fails with the same buttons-includes-null error as a null array
    // entry.
    if (isNull(v)) {
      failButtonNull(r);
    }

    if (!Validators.isToolBarButtonKind(v)) {
      throw failInvalidButtonType(v, index);
    }
  }

  private void failButtonNull(final Record r) {
    throw Validators.fail(ErrorCode.TYPE_VALIDATION_TOOLBAR_LAYOUT_BUTTONS_INCLUDES_NULL);
  }

  /**
   * Declared as returning the exception so that callers can write "throw
   * failInvalidButtonType(...)". Validators.fail is thrown inside, so the method never returns
   * normally. actual is null for an unrecognized element type and is passed to Validators.typeName
   * as is.
   */
  private <T extends HasType & Nullable> ExpressionRuntimeException failInvalidButtonType(final T actual,
      final int index) {
    throw Validators.fail(ErrorCode.TYPE_VALIDATION_TOOLBAR_LAYOUT_INVALID_BUTTON_TYPE, TOOLBAR_BUTTON_KIND_NAMES,
        Validators.typeName(actual), index);
  }

}
