/*
 * Validates a process model's top-level data: the creator and owner usernames through the context,
 * then the model's folder via ProcessModelFolderValidator. A null model is skipped, and null is
 * returned.
 */
package com.torneno.core.design.validation;

import com.torneno.core.design.validation.annotation.Validate;
import com.torneno.suiteapi.process.AbstractProcessModel;

import java.lang.annotation.Annotation;

public class AbstractProcessModelValidator extends Validator<AbstractProcessModel>
{
    public AbstractProcessModelValidator()
    {
        super(Validate.class, AbstractProcessModel.class);
    }

    @Override
    public Object validate(ValidationContext vc, Annotation annotation, Location msg, Object containingObject, AbstractProcessModel objectToValidate, Object contextFromParent)
    {
        if (objectToValidate == null)
        {
            return null;
        }

        vc.validateUsername(objectToValidate.getCreatorUsername());
        vc.validateUsername(objectToValidate.getOwnerUsername());

        ProcessModelFolderValidator.validate(vc, msg, new ProcessModelFolderValidator.ValidationParams(objectToValidate.getFolderId()));

        return null;
    }
}
