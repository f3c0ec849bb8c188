/*
 * Validates an internal form by passing each of its form element bindings, in array order, to
 * ValidateProcessModel.validateInContext with the same location and the
 * FormConfigValidator.ValidationParams received from the parent. A null form or a null bindings
 * array reports nothing.
 */
package com.torneno.core.design.validation;

import com.torneno.core.design.validation.annotation.Validate;
import com.torneno.suiteapi.process.forms.FormElementBinding;
import com.torneno.suiteapi.process.forms.InternalForm;

import java.lang.annotation.Annotation;

public class InternalFormValidator extends Validator<InternalForm> {

  public InternalFormValidator() {
    super(Validate.class, InternalForm.class);
  }

  @Override
  public Object validate(ValidationContext vc, Annotation annotation, Location msg, Object containingObject,
      InternalForm objectToValidate, Object contextFromParent) {

    if (objectToValidate == null) {
      return null;
    }

    // The cast throws ClassCastException if the parent passed some other non-null context type.
    FormConfigValidator.ValidationParams validationParams = (FormConfigValidator.ValidationParams) contextFromParent;

    FormElementBinding[] formElementBindings = objectToValidate.getFormElementBindings();
    if (formElementBindings != null) {
      for (int i = 0; i < formElementBindings.length; i++) {
        ValidateProcessModel.validateInContext(vc, msg, formElementBindings[i], validationParams);
      }
    }

    return null;
  }
}
