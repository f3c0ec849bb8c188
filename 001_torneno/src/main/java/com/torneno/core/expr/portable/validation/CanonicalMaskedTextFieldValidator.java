/*
 * Validates a MaskedTextField record: the label position is checked first, then refreshAfter, and
 * only afterwards are missing refreshAfter and keyboard values defaulted. Each step may return a
 * new record, which is reassigned so the returned record carries all changes.
 */
package com.torneno.core.expr.portable.validation;

import com.torneno.core.data.Record;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.LabelPositions;
import com.torneno.core.expr.portable.common.Session;

import java.util.Collections;
import java.util.Set;

/**
 * <p>
 * Validation for canonical MaskedTextField
 * Validates the label position and the 'refreshAfter' property
 * Defaults 'refreshAfter' to 'UNFOCUS' 
 * Defaults 'keyboard' to 'STANDARD' 
 * </p>
 * 
 */
public class CanonicalMaskedTextFieldValidator extends Validator {

  private static Set<String> COMPONENT_NAMES = Collections.singleton("MaskedTextField");
  private final HasLabelPositionValidator hasLabelPosition;

  public CanonicalMaskedTextFieldValidator(HasLabelPositionValidator hasLabelPosition) {
    this.hasLabelPosition = hasLabelPosition;
  }

  @Override
  public Record validate(Record maskedTextToValidate, AppianScriptContext appianScriptContext) {
    // A null context yields a null session, which is then passed to every set call below.
    Session session = appianScriptContext != null ? appianScriptContext.getSession() : null;
    maskedTextToValidate = validateLabelPosition(maskedTextToValidate);
    // The refreshAfter check sees the value as given, before the UNFOCUS default is applied, so a
    // null there reaches the check unchanged.
    Validators.validateRefreshAfterProperty("MaskedTextField",maskedTextToValidate);

    Value refreshAfterVal = maskedTextToValidate.getValue("refreshAfter");
    if (refreshAfterVal.isNull()) {
      maskedTextToValidate = maskedTextToValidate.set(session, "refreshAfter", Type.STRING.valueOf("UNFOCUS"));
    }

    // Default Keyboard is Standard
    Value keyboardVal = maskedTextToValidate.getValue("keyboard");
    if(keyboardVal.isNull()) {
    	// keyboard is only filled when null; a given keyboard value is kept without any check
    	// here.
    	maskedTextToValidate = maskedTextToValidate.set(session, "keyboard", Type.STRING.valueOf("STANDARD"));
    }

    return maskedTextToValidate;
  }

  @Override
  public Set<String> getComponentNames() {
    return COMPONENT_NAMES;
  }
  
  private Record validateLabelPosition(Record maskedTextField) {
      return hasLabelPosition.validate(maskedTextField, LabelPositions.MASKED_TEXT_FIELD);
  }

  @Override
  public String toString() {
    return "MaskedTextField";
  }
}
