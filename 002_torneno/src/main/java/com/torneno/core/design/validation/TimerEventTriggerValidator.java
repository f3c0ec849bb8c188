/*
 * Validates a timer event trigger by passing its schedule and then its recurrence to
 * ValidateProcessModel.validateInContext, each only when non-null. Both calls use the trigger's
 * location unchanged and no parent context.
 */
package com.torneno.core.design.validation;

import com.torneno.core.design.validation.annotation.Validate;
import com.torneno.suiteapi.process.Recurrence;
import com.torneno.suiteapi.process.Schedule;
import com.torneno.suiteapi.process.events.TimerEventTrigger;

import java.lang.annotation.Annotation;

public class TimerEventTriggerValidator extends Validator<TimerEventTrigger> {

  public TimerEventTriggerValidator() {
    super(Validate.class, TimerEventTrigger.class);
  }

  @Override
  public Object validate(ValidationContext vc, Annotation annotation, Location msg, Object containingObject, TimerEventTrigger objectToValidate, Object contextFromParent) {

    if (null == objectToValidate)
      return null;

    final Schedule schedule=objectToValidate.getSchedule();
    // Either part may be absent, and a trigger with neither adds no message here.
    if (schedule != null)
      ValidateProcessModel.validateInContext(vc, msg, schedule, null);

    final Recurrence recurrence=objectToValidate.getRecurrence();
    if (recurrence != null)
      ValidateProcessModel.validateInContext(vc, msg, recurrence, null);

    return null;
  }
}
