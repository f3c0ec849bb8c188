/*
 * Checks primaryButtons and then secondaryButtons of a ButtonLayout record, throwing on the first
 * null button with an error code specific to the array it appears in, and returns the record
 * unchanged. The label read once up front is passed into each error.
 */
package com.torneno.core.expr.portable.validation;

import com.torneno.core.data.Record;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.Collections;
import java.util.Set;

/**
 * <p>
 * Validates that neither primaryButtons nor secondaryButtons of a ButtonLayout contains a null button
 * </p>
 * 
 */
public class ButtonLayoutValidator extends Validator {

  private static Set<String> COMPONENT_NAMES = Collections.singleton("ButtonLayout");

  @Override
  public Record validate(Record buttonLayout, AppianScriptContext appianScriptContext) {

    String label = (String) buttonLayout.get("label");

    validatePrimaryButtons(buttonLayout, label);
    validateSecondaryButtons(buttonLayout, label);
    return buttonLayout;
  }

  @Override
  public Set<String> getComponentNames() {
    return COMPONENT_NAMES;
  }

  private static void validatePrimaryButtons(Record buttonLayout, String label) {
    validateButtons(buttonLayout, "primaryButtons",
        ErrorCode.TYPE_VALIDATION_BUTTON_LAYOUT_PRIMARY_BUTTONS_CONTAINING_NULL, label);
  }

  private static void validateSecondaryButtons(Record buttonLayout, String label) {
    validateButtons(buttonLayout, "secondaryButtons",
        ErrorCode.TYPE_VALIDATION_BUTTON_LAYOUT_SECONDARY_BUTTONS_CONTAINING_NULL, label);
  }

  /**
   * An absent or null array passes; otherwise the array is scanned in order and the first null
   * element throws, so a layout with nulls in both arrays reports only the primary one.
   */
  private static void validateButtons(Record record, String buttonsPropertyName, ErrorCode errorContainingNullButton,
      String label) {
    Value buttonsVal = value(record, buttonsPropertyName);
    if (buttonsVal.isNull()) {
      return;
    }

    Object buttons = buttonsVal.getValue();
    // Covers a value that is not flagged null yet holds no array.
    if (buttons == null) {
      return;
    }

    for (Object button : (Object[]) buttons) {
      if (button == null) {
        throw new ExpressionRuntimeException(errorContainingNullButton, label);
      }
    }
  }

  /**
   * Looks up the property's index and reads the value there, giving a Value that can be tested for
   * null before it is unwrapped.
   */
  private static Value value(Record record, String propertyName) {
    int indexOfProperty = record.getIndex(propertyName);
    return record.getValueAtIndex(indexOfProperty);
  }

  @Override
  public String toString() {
    return "ButtonLayout";
  }
}
