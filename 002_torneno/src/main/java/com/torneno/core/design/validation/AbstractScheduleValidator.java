/*
 * Validates the delay before a node starts. With no delay set there is nothing to check. An
 * absolute delay needs a non-empty date/time expression, which vex validates and writes back. A
 * relative delay needs an interval, validated by IntervalValidator with AbstractSchedule.class.
 * Problems are reported through vc, and null is returned.
 */
package com.torneno.core.design.validation;

import com.torneno.core.design.validation.annotation.Validate;
import com.torneno.suiteapi.process.AbstractSchedule;

import java.lang.annotation.Annotation;

public class AbstractScheduleValidator extends Validator<AbstractSchedule>
{
    public AbstractScheduleValidator()
    {
        super(Validate.class, AbstractSchedule.class);
    }

    @Override
    public Object validate(ValidationContext vc, Annotation annotation, Location msg, Object containingObject, AbstractSchedule objectToValidate, Object contextFromParent)
    {
        if (objectToValidate == null)
        {
            return null;
        }

        if (!objectToValidate.getAbsoluteOrRelative())
        {
            // Never delay
            return null;
        }

        if (objectToValidate.isAbsoluteDelay())
        {
            // Delay until absolute date/time
            String absoluteExpression = objectToValidate.getAbsoluteExpression();
            if (absoluteExpression == null || absoluteExpression.length() == 0)
            {
                vc.pm_val_amsg("Must have non-null absoluteExpression if \"Delay flow until...\" option is selected.");
            }
            else
            {
                // The value returned by vex replaces the stored expression, so the validated form
                // is what the schedule keeps.
                objectToValidate.setAbsoluteExpression(vc.vex(absoluteExpression, msg.copyWith("date and time expression for node start")));
            }
        }
        else
        {
            // Delay until relative time
            if (objectToValidate.getRelativeInterval() != null)
            {
                ValidateProcessModel.validateInContext(vc, msg.copyWith("relative delay"), objectToValidate.getRelativeInterval(), new IntervalValidator.ValidationParams(
                        AbstractSchedule.class));
            }
            else
            {
                vc.pm_val_amsg("Must have non-null relativeInterval and non-null fields if \"Delay flow for...\" option is selected.");
            }
        }

        return null;
    }
}
