/*
 * Validates one escalation by its numeric type: it checks the escalation's activity class, and for
 * type 0 also requires some assignee parameter to be set, then checks the event trigger and event
 * producer. The caller passes a ValidationParams as contextFromParent. Its index labels the
 * escalation in locations, and its GUI id goes to the event validators. Problems are reported
 * through the ValidationContext, and validate returns null on every path.
 */
package com.torneno.core.design.validation;

import com.torneno.core.design.validation.annotation.Validate;
import com.torneno.suiteapi.process.AbstractEscalation;
import com.torneno.suiteapi.process.ActivityClass;
import com.torneno.suiteapi.process.ActivityClassParameter;
import com.torneno.suiteapi.process.events.EventProducer;
import com.torneno.suiteapi.process.events.EventTrigger;

import java.lang.annotation.Annotation;

public class AbstractEscalationValidator extends Validator<AbstractEscalation>
{
    public AbstractEscalationValidator()
    {
        super(Validate.class, AbstractEscalation.class);
    }

    /**
     * Per-escalation context. The zero-based index is shown plus one in locations, so index 0
     * reads "timer for escalation 1", and the GUI id is forwarded to EventValidator. increment
     * pre-increments and returns the new index.
     */
    public static class ValidationParams
    {
        private int index;
        private Long guiId;

        public ValidationParams(Long guiId, int index)
        {
            this.guiId = guiId;
            this.index = index;
        }

        public int getIndex()
        {
            return index;
        }

        public Long getGuiId()
        {
            return guiId;
        }

        public int increment()
        {
            return ++index;
        }
    }

    @Override
    public Object validate(ValidationContext validationContext, Annotation annotation, Location msg, Object containingObject,
            AbstractEscalation objectToValidate, Object contextFromParent)
    {
        if (objectToValidate == null)
        {
            return null;
        }

        Long type = objectToValidate.getType();
        ActivityClass activityClass = objectToValidate.getActivityClass();
        EventTrigger eventTrigger = objectToValidate.getEventTrigger();
        EventProducer eventProducer = objectToValidate.getEventProducer();
        // The cast throws ClassCastException if the parent passed another type. For types 0 to 3
        // the GUI id is read after the switch, so the params must be non-null there.
        ValidationParams validationParams = (ValidationParams) contextFromParent;

        // A null type gets the same message as an unknown code and returns before event
        // validation.
        if (type == null)
        {
            validationContext.error("Escalations cannot be of null or invalid type.");
            return null;
        }
        switch (type.intValue())
        {
        // Type 1 validates the activity class under a numbered escalation label.
        case 1:
            if (activityClass != null)
            {
                ValidateProcessModel.validateInContext(validationContext, msg.copyWith("timer for escalation " + (validationParams.getIndex() + 1)),
                        activityClass, new ActivityClassValidator.ValidationParams());
            }
            else
            {
                validationContext.error(msg + "Escalation notify has null ActivityClass");
            }
            break;

        // Type 0 (reassignment) also needs at least one assignee source. The chain of ||
        // short-circuits, so lookups stop at the first parameter found present. Users and Groups
        // are searched in the standard parameters and the rest in the custom ones.
        case 0:
            if (activityClass != null)
            {
                ValidateProcessModel.validateInContext(validationContext, msg.copyWith("timer for escalation " + (validationParams.getIndex() + 1)),
                        activityClass, new ActivityClassValidator.ValidationParams());
                ActivityClassParameter[] acps = activityClass.getParameters();
                ActivityClassParameter[] cacps = activityClass.getCustomParameters();
                boolean right = false;
                right = right || present(validationContext, acps, "Users");
                right = right || present(validationContext, acps, "Groups");
                right = right || present(validationContext, cacps, "Process Designer");
                right = right || present(validationContext, cacps, "Process Initiator");
                right = right || present(validationContext, cacps, "Task Owner");
                right = right || present(validationContext, cacps, "Task Owner's Supervisor");
                right = right || present(validationContext, cacps, "Task Assignees");
                right = right || present(validationContext, cacps, "ExpressionACP");
                if (!right)
                {
                    validationContext.pm_val_amsg("Cannot have a reassign escalation with no assignees");
                }
            }
            else
            {
                validationContext.error(msg + "Escalation reassignment has null ActivityClass");
            }
            break;

        // Type 2 validates under the incoming location, without the numbered escalation label.
        case 2:
            if (activityClass != null)
            {
                ValidateProcessModel.validateInContext(validationContext, msg, activityClass, new ActivityClassValidator.ValidationParams());
            }
            else
            {
                validationContext.error(msg + "Escalation priority has null ActivityClass");
            }
            break;

        // Type 3 checks no activity class but still falls through to event validation.
        case 3:
            break;

        // Unknown codes return here, so their trigger and producer are never validated.
        default:
            validationContext.error("Escalations cannot be of null or invalid type.");
            return null;
        }

        // One params object is shared by the trigger and producer validations.
        EventValidator.ValidationParams eventValidationParams = new EventValidator.ValidationParams(validationParams.getGuiId());
        if (eventTrigger != null)
        {
            ValidateProcessModel.validateInContext(validationContext, msg, eventTrigger, eventValidationParams);
        }

        if (eventProducer != null)
        {
            ValidateProcessModel.validateInContext(validationContext, msg, eventProducer, eventValidationParams);
        }

        return null;
    }

    /**
     * A key that getByName cannot find yields null, which the overload below treats as absent.
     */
    private boolean present(ValidationContext vc, ActivityClassParameter[] acps, String key)
    {
        return present(vc.getByName(acps, key));
    }

    /**
     * Decides whether a parameter carries a usable value. A non-empty expression counts regardless
     * of the value. Otherwise a non-empty String or a non-empty Object[] counts, so a value of new
     * Object[0] or "" gives false.
     */
    private boolean present(ActivityClassParameter acp)
    {
        if (acp == null)
        {
            return false;
        }

        String expression = acp.getExpression();
        if (expression != null && expression.length() > 0)
        {
            return true;
        }

        Object value = acp.getValue();
        if (value == null)
        {
            return false;
        }

        if (value instanceof String)
        {
            if ("".equals(value))
            {
                return false;
            }
            return true;
        }

        if (value instanceof Object[])
        {
            Object[] array = (Object[]) value;
            return (array.length > 0);
        }

        // Any other value type counts as not present
        return false;
    }
}
