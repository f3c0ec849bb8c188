/*
 * Validates a multiple-instance setting by delegating to ValidateProcessModel.validateInContext.
 * The recurrence is validated at this location plus "schedule" and "0" with no parent context. The
 * spawning part is validated at this location plus "spawning" with the parent's ValidationParams.
 */
package com.torneno.core.design.validation;

import com.torneno.core.design.validation.annotation.Validate;
import com.torneno.suiteapi.process.MultipleInstance;

import java.lang.annotation.Annotation;

public class MultipleInstanceValidator extends Validator<MultipleInstance> {

  public MultipleInstanceValidator() {
      super(Validate.class, MultipleInstance.class);
  }

  @Override
  public Object validate(ValidationContext vc, Annotation annotation, Location msg, Object containingObject, MultipleInstance objectToValidate, Object contextFromParent) {
      if (objectToValidate == null)
      {
          return null;
      }

      // The parent context must be a ValidationParams or null; any other type throws
      // ClassCastException here.
      AbstractProcessNodeValidator.ValidationParams validationParams = (AbstractProcessNodeValidator.ValidationParams) contextFromParent;
      if (objectToValidate.getRecurrence() != null) {
          // Recurrence validation receives null rather than the node's parameters.
          ValidateProcessModel.validateInContext(vc, msg.copyWith("schedule", "0"), objectToValidate.getRecurrence(), null);
      }
      if (objectToValidate.getSpawning() != null) {
          ValidateProcessModel.validateInContext(vc, msg.copyWith("spawning"), objectToValidate.getSpawning(), validationParams);
      }
      return null;
  }

}
