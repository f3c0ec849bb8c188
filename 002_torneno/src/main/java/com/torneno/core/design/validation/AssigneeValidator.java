/*
 * Validates a single assignee of an assignment by dispatching on its numeric type: one type
 * carries a username string that is checked against the context, and three types carry an
 * ActivityClass that is validated recursively under the "assignees" location. A null assignee, a
 * null type and any other type pass without messages, and validate always returns null.
 */
package com.torneno.core.design.validation;

import com.torneno.core.design.validation.annotation.Validate;
import com.torneno.suiteapi.process.ActivityClass;
import com.torneno.suiteapi.process.Assignment;

import java.lang.annotation.Annotation;

public class AssigneeValidator extends Validator<Assignment.Assignee> {

  public AssigneeValidator() {
    super(Validate.class, Assignment.Assignee.class);
  }

  @Override
  public Object validate(ValidationContext validationContext, Annotation annotation, Location msg, Object containingObject,
      Assignment.Assignee objectToValidate, Object contextFromParent) {
    if (objectToValidate == null) {
      return null;
    }
    Long type = objectToValidate.getType();
    if (type != null) {
      switch (type.intValue()) {
      // assignee given by username
      case 4:
        String un = (String) objectToValidate.getValue();
        if (un == null) {
          // A null username flags illegal ids, and the same null is still passed to
          // validateUsername afterwards.
          validationContext.setIllegalIds(true);
        }
        validationContext.validateUsername(un);
        break;
      // assignee given by an activity class
      case 3:
      case 28:
      case 29:
        ActivityClass ac = (ActivityClass) objectToValidate.getValue();
        if (ac != null) {
          // The activity class is validated with an ActivityClassValidator.ValidationParams built
          // with true; a null activity class is skipped without any message.
          ValidateProcessModel.validateInContext(validationContext, msg.copyWith("assignees"), ac,
                                                 new ActivityClassValidator.ValidationParams(true));
        }
        break;
      default:
        break;
      }
    }
    return null;
  }
}
