/*
 * Validates one process node. It extends the location with the node's identity, then passes each
 * escalation and the schedule to ValidateProcessModel.validateInContext, which routes them to
 * their own validators. All escalations share one parameter object whose counter advances after
 * each one, so array order matters.
 */
package com.torneno.core.design.validation;

import com.torneno.core.design.validation.annotation.Validate;
import com.torneno.suiteapi.common.LocaleString;
import com.torneno.suiteapi.process.Escalation;
import com.torneno.suiteapi.process.ProcessNode;
import com.torneno.suiteapi.process.Schedule;

import java.lang.annotation.Annotation;

import org.apache.commons.lang3.tuple.ImmutableTriple;

public class ProcessNodeValidator extends Validator<ProcessNode> {

  public ProcessNodeValidator() {
    super(Validate.class, ProcessNode.class);
  }

  @Override
  public Object validate(ValidationContext vc, Annotation annotation, Location msg, Object containingObject, ProcessNode objectToValidate, Object contextFromParent) {
    if (null == objectToValidate)
      return null;

    Long acSchemaId = objectToValidate.getActivityClass().getAcSchemaId();

    LocaleString friendlyName = objectToValidate.getFriendlyName();
    // Every child location below derives from this msg. It adds a "processNodes" entry holding the
    // GUI id, the friendly name and the activity-class schema id.
    msg = msg.copyAppendingToLast(
        "processNodes",
        new ImmutableTriple<Number,LocaleString,Number>(objectToValidate.getGuiId(), friendlyName, acSchemaId));

    Escalation[] escalations = objectToValidate.getEscalations();
    if (null != escalations) {
      // Starts at 0, and increment() runs after each escalation, so each one is validated with the
      // counter for its position in the array.
      AbstractEscalationValidator.ValidationParams escalationValidationParams = new AbstractEscalationValidator.ValidationParams(objectToValidate.getGuiId(), 0);
      Location escalationsMsg = msg.copyWith("escalations");
      Escalation[] escalationArray = escalations;
      for (Escalation escalation : escalationArray) {
        ValidateProcessModel.validateInContext(vc, escalationsMsg, escalation, escalationValidationParams);
        escalationValidationParams.increment();
      }
    }

    // Validate Schedule structure
    Schedule schedule = objectToValidate.getSchedule();
    if (null != schedule) {
      ValidateProcessModel.validateInContext(vc, msg.copyWith("schedule", "0"), schedule, null);
    }

    return null;
  }
}
