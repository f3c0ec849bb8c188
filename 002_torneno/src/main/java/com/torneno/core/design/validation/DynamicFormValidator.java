/*
 * Validates a DynamicForm by sending each of its form elements to ValidateProcessModel under the
 * "elements" location. The FormConfigValidator.ValidationParams received from the parent are
 * passed unchanged to every element, and a null form or a null element array is accepted without
 * messages.
 */
package com.torneno.core.design.validation;

import com.torneno.core.design.validation.annotation.Validate;
import com.torneno.suiteapi.process.forms.DynamicForm;
import com.torneno.suiteapi.process.forms.FormElement;

import java.lang.annotation.Annotation;

public class DynamicFormValidator extends Validator<DynamicForm> {

    public DynamicFormValidator() {
        super(Validate.class, DynamicForm.class);
    }

    @Override
    public Object validate(ValidationContext vc, Annotation annotation, Location msg, Object containingObject, DynamicForm objectToValidate,
                           Object contextFromParent) {
        if (objectToValidate == null) {
            return null;
        }
        // The parent must supply FormConfigValidator parameters; a context of any other type
        // throws ClassCastException on this cast.
        FormConfigValidator.ValidationParams validationParams = (FormConfigValidator.ValidationParams) contextFromParent;

        FormElement[] elements = objectToValidate.getElements();
        if (elements != null) {
            for (int i = 0; i < elements.length; i++) {
                ValidateProcessModel.validateInContext(vc, msg.copyWith("elements"), elements[i],
                                                       validationParams);
            }
        }
        return null;
    }
}
