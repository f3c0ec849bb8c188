/*
 * Validates a runtime process node. The location gains a "processNodes" entry of GUI id, friendly
 * name and activity-class schema id. Each escalation instance and the schedule instance then go to
 * ValidateProcessModel.validateInContext. One parameter object starting at 0 is shared across
 * escalations and advanced after each one, so array order matters.
 */
package com.torneno.core.design.validation;

import com.torneno.core.design.validation.annotation.Validate;
import com.torneno.suiteapi.common.LocaleString;
import com.torneno.suiteapi.process.AbstractEscalation;
import com.torneno.suiteapi.process.EscalationInstance;
import com.torneno.suiteapi.process.RuntimeProcessNode;
import com.torneno.suiteapi.process.ScheduleInstance;

import java.lang.annotation.Annotation;

import org.apache.commons.lang3.tuple.ImmutableTriple;

public class RuntimeProcessNodeValidator extends Validator<RuntimeProcessNode> {

  public RuntimeProcessNodeValidator() {
    super(Validate.class, RuntimeProcessNode.class);
  }

  @Override
  public Object validate(ValidationContext vc, Annotation annotation, Location msg, Object containingObject, RuntimeProcessNode objectToValidate, Object contextFromParent) {
    if (null == objectToValidate)
      return null;

    LocaleString friendlyName = objectToValidate.getFriendlyName();
    msg = msg.copyAppendingToLast(
        "processNodes",
        new ImmutableTriple<Number,LocaleString,Number>(
            objectToValidate.getGuiId(),
            friendlyName,
            objectToValidate.getActivityClass().getAcSchemaId()));

    EscalationInstance[] escalations = objectToValidate.getEscalations();
    if (null != escalations) {
      AbstractEscalationValidator.ValidationParams escalationValidationParams = new AbstractEscalationValidator.ValidationParams(objectToValidate.getGuiId(), 0);
      for (EscalationInstance escalationInstance : escalations) {
        // The cast through Object compiles whatever the declared types are. At run time, each
        // element must be an AbstractEscalation or a ClassCastException is thrown.
        AbstractEscalation escalation = (AbstractEscalation) (Object) escalationInstance;
        // A fresh "escalations" location is built for each element from the node's location.
        ValidateProcessModel.validateInContext(vc, msg.copyWith("escalations"), escalation, escalationValidationParams);
        escalationValidationParams.increment();
      }
    }

    // Validate Schedule structure
    ScheduleInstance schedule = objectToValidate.getSchedule();
    if (null != schedule) {
      ValidateProcessModel.validateInContext(vc, msg.copyWith("schedule", "0"), schedule, null);
    }

    return null;
  }
}
