/*
 * Validates a daily recurrence setting. Unless it repeats every weekday, exactly one of
 * dayInterval and dayIntervalExpr must be given, and the expression is then run through vex and
 * stored back.
 */
package com.torneno.core.design.validation;

import com.torneno.core.design.validation.annotation.Validate;
import com.torneno.suiteapi.process.RecurringInterval;

import java.lang.annotation.Annotation;

public class DailyValidator extends Validator<RecurringInterval.Daily> {

  public DailyValidator() {
    super(Validate.class, RecurringInterval.Daily.class);
  }

  @Override
  public Object validate(ValidationContext vc, Annotation annotation, Location msg, Object containingObject,
                         RecurringInterval.Daily objectToValidate, Object contextFromParent) {
    if (objectToValidate == null) {
      return null;
    }
    boolean everyWeekday = objectToValidate.getEveryWeekday();
    if (!everyWeekday) {
      Integer days = objectToValidate.getDayInterval();
      String daysExpr = objectToValidate.getDayIntervalExpr();
      boolean daysSet = (days != null);
      boolean daysExprSet = (daysExpr != null && daysExpr.length() > 0);
      // Exclusive or: dayInterval 2 with an empty expression passes, while both set or neither set
      // fails with the same message.
      boolean valid = (daysSet || daysExprSet) && (!daysSet || !daysExprSet);
      if (!valid) {
        vc.pm_val_amsg("Either dayInterval or dayIntervalExpr must be non-null if recurrence is set to daily.");
      }
    }
    // The expression goes through vex and is written back in every case, including every-weekday
    // recurrences and a null expression.
    objectToValidate.setDayIntervalExpr(vc.vex(objectToValidate.getDayIntervalExpr(), msg));
    return null;
  }
}
