/*
 * Checks that the style of a ButtonWidget record is a known ButtonWidgetStyles name. A null style
 * passes; a non-string style, a name for which ButtonWidgetStyles.from returns null, or one it
 * rejects with IllegalArgumentException all throw, and the error text uses a label chosen by
 * fallback. validate returns null rather than the record.
 */
package com.torneno.core.expr.portable.validation;

import com.torneno.core.data.Record;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.ButtonWidgetStyles;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.Collections;
import java.util.Set;

/**
 * <p>
 * Tests that a ButtonWidget contains a valid style property
 * </p>
 * 
 */
public class ButtonWidgetValidator extends Validator {

  private static Set<String> COMPONENT_NAMES = Collections.singleton("ButtonWidget");

  @Override
  public Record validate(Record buttonWidget, AppianScriptContext appianScriptContext) {
    validateButtonWidgetStyle(buttonWidget);
    return null;
  }

  @Override
  public Set<String> getComponentNames() {
    return COMPONENT_NAMES;
  }

  private static void validateButtonWidgetStyle(Record buttonWidget) {
    final Value styleVal = value(buttonWidget, "style");
    if (styleVal.isNull()) {
      return;
    }
    final Object style = styleVal.getValue();
    // A style that is not a String skips the lookup and goes straight to the failure below.
    if (style instanceof String) {
      try {
        if (null != ButtonWidgetStyles.from((String) style)) {
          return;
        }
      } catch (IllegalArgumentException e) {
        // An unknown style falls through to the failure below
      }
    }
    throw new ExpressionRuntimeException(ErrorCode.TYPE_VALIDATION_BUTTON_WIDGET_INVALID_STYLE, label(buttonWidget),
        style.toString());
  }

  /**
   * Falls back from label to buttonStyle to style, and yields an empty string when all three are
   * null, so a widget with no label or buttonStyle is named by its style in the error.
   */
  private static String label(Record buttonWidget) {
    Value labelVal = value(buttonWidget, "label");
    if (labelVal.isNull()) {
      labelVal = value(buttonWidget, "buttonStyle");
      if (labelVal.isNull()) {
        labelVal = value(buttonWidget, "style");
      }
    }
    return labelVal.isNull() ? "" : labelVal.toString();
  }

  private static Value value(Record buttonWidget, String property) {
    int indexOfProperty = buttonWidget.getIndex(property);
    return buttonWidget.getValueAtIndex(indexOfProperty);
  }

  @Override
  public String toString() {
    return "ButtonWidget";
  }
}
