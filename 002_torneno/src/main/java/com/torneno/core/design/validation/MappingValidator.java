/*
 * Validates a Mapping by passing its expression and this location to the context's vex and storing
 * whatever vex returns back as the mapping's expression. It returns null in every case, so no
 * context is handed on to nested validation.
 */
package com.torneno.core.design.validation;

import com.torneno.core.design.validation.annotation.Validate;
import com.torneno.suiteapi.messaging.Mapping;

import java.lang.annotation.Annotation;

/**
 * Validation of a Mapping - validates the mapping's expression and stores the result back on the mapping.
 */
public class MappingValidator extends Validator<Mapping>
{

    /**
     * Binds this validator to the Validate annotation type and to Mapping objects through the base
     * constructor.
     */
    public MappingValidator()
    {
        super(Validate.class, Mapping.class);
    }


    @Override
    public Object validate(final ValidationContext validationContext,
                           final Annotation annotation,
                           final Location msg,
                           final Object containingObject,
                           final Mapping objectToValidate,
                           final Object contextFromParent)
    {

        // A missing mapping is skipped rather than reported.
        if (objectToValidate == null)
        {
            return null;
        }
        // The expression is overwritten with the vex result, so any rewriting vex does persists on
        // the mapping itself.
        objectToValidate.setExpression(validationContext.vex(objectToValidate.getExpression(),msg));
        return null;
    }
}
