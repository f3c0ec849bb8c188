/*
 * Validates a recurring interval. The time-of-day expression is checked first and written back.
 * Types 1 to 4 then require a time or a non-empty time expression, and the sub-settings matching
 * the interval type are passed to ValidateProcessModel.validateInContext.
 */
package com.torneno.core.design.validation;

import com.torneno.core.design.validation.annotation.Validate;
import com.torneno.suiteapi.process.RecurringInterval;

import java.lang.annotation.Annotation;
import java.sql.Time;

public class RecurringIntervalValidator extends Validator<RecurringInterval>{
  public RecurringIntervalValidator() {
    super(Validate.class, RecurringInterval.class);
  }


  @Override
  public Object validate(ValidationContext vc, Annotation annotation, Location msg,
      Object containingObject, RecurringInterval objectToValidate, Object contextFromParent) {
    if (null == objectToValidate)
      return null;
    // Runs before the checks below, so getTimeExpr there reads the value returned by vc.vex.
    objectToValidate.setTimeExpr(vc.vex(objectToValidate.getTimeExpr(),msg.copyWith("Repeat Node settings (time of day)")));

    int intervalType=objectToValidate.getIntervalType();
    // Types 1 to 4 need a time of day, while type 0 and any other value skip this check. For
    // example, type 2 with a null time and an empty expression gets the message, and its weekly
    // settings are still validated.
    switch (intervalType) {
    case 1:
    case 2:
    case 3:
    case 4:
      Time time=objectToValidate.getTime();
      String timeExpr=objectToValidate.getTimeExpr();
      if (null==time && (null == timeExpr || timeExpr.length() == 0))
        vc.pm_val_amsg("Either Time or TimeExpr must be non-null for Recurring Interval.");
    default:
      // no-op
    }

    switch (intervalType) {
      case 1:
        ValidateProcessModel.validateInContext(vc, msg.copyWith("Repeat Node settings (daily repeat)"), objectToValidate.getDaily(), null);
        break;
      case 2:
        ValidateProcessModel.validateInContext(vc,msg.copyWith("Repeat Node settings (weekly repeat)"), objectToValidate.getWeekly(), null);
        break;
      case 3:
        ValidateProcessModel.validateInContext(vc,msg.copyWith("Repeat Node settings (monthly repeat)"), objectToValidate.getMonthly(), null);
        break;
      case 4:
        ValidateProcessModel.validateInContext(vc,msg.copyWith("Repeat Node settings (yearly repeat)"), objectToValidate.getYearly(), null);
        break;
      case 0:
        // Only the interval case passes parameters, naming RecurringInterval as the class. Types
        // outside 0 to 4 validate no sub-settings.
        ValidateProcessModel.validateInContext(vc,msg.copyWith("Repeat Node settings (interval repeat)"), objectToValidate.getInterval(),new IntervalValidator.ValidationParams(RecurringInterval.class));
      default:
        // no-op
    }
    return null;
  }
}
