/*
 * Registers a validator for FormElementBinding objects that returns null for every input,
 * including null, and reports nothing.
 */
package com.torneno.core.design.validation;

import com.torneno.core.design.validation.annotation.Validate;
import com.torneno.suiteapi.process.forms.FormElementBinding;

import java.lang.annotation.Annotation;

public class FormElementBindingValidator extends Validator<FormElementBinding> {

  public FormElementBindingValidator() {
    super(Validate.class, FormElementBinding.class);
  }

  @Override
  public Object validate(ValidationContext validationContext, Annotation annotation, Location msg, Object containingObject,
      FormElementBinding objectToValidate, Object contextFromParent) {
    // Nothing to do now.
    return null;
  }
}
