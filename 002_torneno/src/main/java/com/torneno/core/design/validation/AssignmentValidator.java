/*
 * Validates an Assignment by checking its assignee array and handing each element to
 * ValidateProcessModel. A null assignment or a null array reports the same message and flags
 * illegal ids, while an empty array is accepted as it is.
 */
package com.torneno.core.design.validation;

import com.torneno.core.design.validation.annotation.Validate;
import com.torneno.suiteapi.process.Assignment;

import java.lang.annotation.Annotation;

public class AssignmentValidator extends Validator<Assignment> {

  public AssignmentValidator() {
    super(Validate.class, Assignment.class);
  }

  @Override
  public Object validate(ValidationContext validationContext, Annotation annotation, Location msg,
                         Object containingObject, Assignment objectToValidate, Object contextFromParent) {
    if (objectToValidate == null) {
      validationContext.pm_val_amsg("At least one assignment is null");
      validationContext.setIllegalIds(true);
      return null;
    }
    
    Assignment.Assignee[] assignees = objectToValidate.getAssignees();
    if (assignees == null) {
      validationContext.pm_val_amsg("At least one assignment is null");
      validationContext.setIllegalIds(true);
    } else if (assignees.length == 0) {
      return null;
    } else {
      for (Assignment.Assignee assignee : assignees) {
        // Every element, null ones included, is passed on under the "assignees" location with no
        // parent context.
        ValidateProcessModel.validateInContext(validationContext, msg.copyWith("assignees"), assignee, null);
      }
    }
    return null;
  }
}
