/*
 * Validates an event trigger according to its type. For message triggers each output expression is
 * run through vex and replaced in place in the outputs array, and rule triggers must have at least
 * one rule. Rules present on a trigger are validated one by one through ValidateProcessModel.
 */
package com.torneno.core.design.validation;

import com.torneno.core.design.validation.annotation.Validate;
import com.torneno.suiteapi.process.events.EventTrigger;
import com.torneno.suiteapi.process.events.Rule;

import java.lang.annotation.Annotation;

public class EventTriggerValidator extends Validator<EventTrigger> {

  public EventTriggerValidator() {
    super(Validate.class, EventTrigger.class);
  }

  @Override
  public Object validate(ValidationContext vc, Annotation annotation, Location msg, Object containingObject,
                         EventTrigger objectToValidate, Object contextFromParent) {
    if (objectToValidate == null) {
      return null;
    }
    Long eftType = objectToValidate.getType();
    // Without a type nothing is checked, not even the rules.
    if (eftType == null) {
      return null;
    }
    int type = eftType.intValue();

    String outputs[] = objectToValidate.getOutputs();
    if (type == EventTrigger.MESSAGE_EVENT_TRIGGER.longValue() && outputs != null && outputs.length > 0) {
      for (int i = 0; i < outputs.length; i++) {
        outputs[i] = vc.vex(outputs[i], msg.copyWith("outputs"));
      }
    }

    Rule rules[] = objectToValidate.getRules();
    if (type == EventTrigger.RULE_EVENT_TRIGGER.longValue() && (rules == null || rules.length == 0)) {
      vc.pm_val_amsg("Rules must have at least one condition or expression.");
    }
    // Rules are validated whatever the trigger type, so a trigger of another type that has rules
    // still gets them checked.
    if (rules != null && rules.length > 0) {
      for (Rule rule : rules) {
        ValidateProcessModel.validateInContext(vc, msg.copyWith("rules"), rule, null);
      }
    }
    return null;
  }
}
