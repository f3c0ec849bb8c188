/*
 * Checks a Priority reference. For a non-null value, its id is passed to validateId with
 * ValidationContext.Table.PRIORITY even when that id is null. Null is always returned, so nothing
 * is written back.
 */
package com.torneno.core.design.validation;

import com.torneno.core.design.validation.annotation.Validate;
import com.torneno.suiteapi.process.Priority;

import java.lang.annotation.Annotation;

public class PriorityValidator extends Validator<Priority> {
    public PriorityValidator() {
        super(Validate.class, Priority.class); 
    }

    @Override
    public Object validate(final ValidationContext vc, final Annotation annotation, final Location msg, final Object containingObject, final Priority objectToValidate, final Object contextFromParent) {
        if (objectToValidate == null) {
            return null;
        }

        Long id = objectToValidate.getId(); 
        vc.validateId(ValidationContext.Table.PRIORITY, id);

        return null;
    }    
}
