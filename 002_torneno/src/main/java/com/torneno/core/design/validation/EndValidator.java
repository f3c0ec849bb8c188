/*
 * Validates the end condition of a recurrence by its end type: type 0 needs an occurrence count,
 * type 1 a date-time expression and type 2 an end expression. A missing value adds a message, and
 * for types 1 and 2 the expression is then run through vex with a location naming the field and
 * written back. Other end types pass without checks.
 */
package com.torneno.core.design.validation;

import com.torneno.core.design.validation.annotation.Validate;
import com.torneno.suiteapi.process.Recurrence;

import java.lang.annotation.Annotation;

public class EndValidator extends Validator<Recurrence.End> {

  public EndValidator() {
    super(Validate.class, Recurrence.End.class);
  }

  @Override
  public Object validate(ValidationContext vc, Annotation annotation, Location msg, Object containingObject,
                         Recurrence.End objectToValidate, Object contextFromParent) {
    if (objectToValidate == null) {
      return null;
    }
    int endType = objectToValidate.getEndType();
    switch (endType) {
    // end after a number of occurrences
    case 0:
      // Only presence is checked, so a count of zero or a negative count is not rejected here.
      Integer occur = objectToValidate.getNumOccurrences();
      if (occur == null) {
        vc.pm_val_amsg("Must specify # of instances if \"Repeat Until X instances have started\" is selected.");
      }
      break;
    // end at a date and time
    case 1:
      String endDateTimeExpr = objectToValidate.getEndDateTimeExpr();
      if (endDateTimeExpr == null || "".equals(endDateTimeExpr)) {
        vc.pm_val_amsg("Must specify DateTime Expression if \"Repeat Until date and time\" is selected.");
      }
      // vex runs even after the missing-value message, so a null or empty expression still reaches
      // it.
      objectToValidate.setEndDateTimeExpr(vc.vex(endDateTimeExpr, msg.copyWith("End condition date time expression")));
      break;
    // end when an expression is true
    case 2:
      String endExpression = objectToValidate.getEndExpression();
      if (endExpression == null || "".equals(endExpression)) {
        vc.pm_val_amsg("Must specify end expression if \"Repeat Until expression is true\" is selected.");
      }
      objectToValidate.setEndExpression(vc.vex(objectToValidate.getEndExpression(), msg.copyWith("End condition expression")));
      break;
    }
    return null;
  }
}
