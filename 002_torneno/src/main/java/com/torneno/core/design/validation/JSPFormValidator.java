/*
 * Checks that a JSP form has a path by passing it to vc.pm_val_nn under a location extended with
 * 'path' and rendered in the context's locale; a null form is skipped, and the result of the check
 * is not used.
 */
package com.torneno.core.design.validation;

import com.torneno.core.design.validation.annotation.Validate;
import com.torneno.suiteapi.process.forms.JSPForm;

import java.lang.annotation.Annotation;

public class JSPFormValidator extends Validator<JSPForm> {

  public JSPFormValidator() {
    super(Validate.class, JSPForm.class);
  }

  @Override
  public Object validate(ValidationContext vc, Annotation annotation, Location msg, Object containingObject,
      JSPForm objectToValidate, Object contextFromParent) {

    if (objectToValidate == null) {
      return null;
    }
    vc.pm_val_nn(msg.copyWith("path").asMessage(vc.getLocale()), objectToValidate.getPath());

    return null;
  }

}
