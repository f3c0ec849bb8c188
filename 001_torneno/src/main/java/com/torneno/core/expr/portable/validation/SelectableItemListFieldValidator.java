/*
 * Checks a SelectableItemListField record in two steps. Its choices array must be non-empty. Its
 * value, when not null, must be a 1-based index into those choices. Invalid input throws
 * ExpressionRuntimeException and valid input is returned unchanged.
 */
package com.torneno.core.expr.portable.validation;

import com.torneno.core.data.Record;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.Collections;
import java.util.Set;

public class SelectableItemListFieldValidator extends Validator {

  private static final String CHOICES_FIELD = "choices";
  private static final String VALUE_FIELD = "value";
  static private Set<String> COMPONENT_NAMES = Collections.singleton("SelectableItemListField");

  @Override
  public Record validate(final Record in, final AppianScriptContext evalContext) {

    // A missing choices field reads as null and fails the same way as an empty array.
    Object[] choices = (Object[])in.get(CHOICES_FIELD);
    if (choices == null || choices.length == 0) {
      throw new ExpressionRuntimeException(ErrorCode.TYPE_VALIDATION_SELECTABLE_ITEM_LIST_FIELD_INVALID_CHOICES);
    }

    Value<?> valueValue = in.getValue(VALUE_FIELD);
    Integer value = (Integer)valueValue.getValue();

    // The value is 1-based, so with 3 choices the values 1 to 3 pass, while 0 and 4 throw the
    // invalid-value error.
    if (!valueValue.isNull() && (value < 1 || value > choices.length )) {
      throw new ExpressionRuntimeException(ErrorCode.TYPE_VALIDATION_SELECTABLE_ITEM_LIST_FIELD_INVALID_VALUE);
    }

    return in;
  }

  @Override
  public Set<String> getComponentNames() {
    return COMPONENT_NAMES;
  }

}
