/*
 * Registers for UiExpressionForm under the Validate annotation and, when validating, passes the
 * form's expression through the context's vex at the given location.
 */
package com.torneno.core.design.validation;

import com.torneno.core.design.validation.annotation.Validate;
import com.torneno.suiteapi.process.forms.UiExpressionForm;

import java.lang.annotation.Annotation;

public class UiExpressionFormValidator extends Validator<UiExpressionForm> {

    public UiExpressionFormValidator()
    {
        super(Validate.class, UiExpressionForm.class);
    }

    @Override
    public Object validate(ValidationContext validationContext, Annotation annotation, Location msg, Object containingObject, UiExpressionForm objectToValidate,
            Object contextFromParent)
    {
        if (objectToValidate == null) {
            return null;
        }

        // Whatever vex returns is written back, so the form keeps the context's result.
        objectToValidate.setExpression(validationContext.vex(objectToValidate.getExpression(), msg));
        return null;
    }

}
