/*
 * Validates a lane by handing its assign object, when present, to
 * ValidateProcessModel.validateInContext under a location extended with 'assign'.
 */
package com.torneno.core.design.validation;

import com.torneno.core.design.validation.annotation.Validate;
import com.torneno.suiteapi.process.gui.Lane;

import java.lang.annotation.Annotation;

public class LaneValidator extends Validator<Lane> {

  public LaneValidator() {
    super(Validate.class, Lane.class);
  }

  @Override
  public Object validate(ValidationContext validationContext, Annotation annotation, Location msg, Object containingObject, Lane objectToValidate, Object contextFromParent) {

    if (objectToValidate == null) {
      return null;
    }

    if (objectToValidate.getAssign() != null) {
      // Passes null as the context, so the nested validation gets no parent params from the lane.
      ValidateProcessModel.validateInContext(validationContext, msg.copyWith("assign"), objectToValidate.getAssign(), null);
    }

    return null;
  }
}
