/*
 * Checks a weekly RecurringInterval. Exactly one of weekInterval or a non-empty weekIntervalExpr
 * must be set, and days of the week must be chosen. Problems are added to the context as messages
 * rather than thrown.
 */
package com.torneno.core.design.validation;

import com.torneno.core.design.validation.annotation.Validate;
import com.torneno.suiteapi.process.RecurringInterval;

import java.lang.annotation.Annotation;

public class WeeklyValidator extends Validator<RecurringInterval.Weekly> {
	
	public WeeklyValidator(){
		super(Validate.class,
				RecurringInterval.Weekly.class);
	}
	
	public Object validate(ValidationContext vc, Annotation annotation, Location msg, Object containingObject, RecurringInterval.Weekly objectToValidate, Object contextFromParent){
		if(objectToValidate == null){
			return null;
		}
		Integer	weekInterval 	= objectToValidate.getWeekInterval(),
				daysOfWeek[]	= objectToValidate.getDaysOfWeek();
		String weekIntervalExpr 	= objectToValidate.getWeekIntervalExpr();

        boolean validWeekIntervalCheck = false;
        boolean weekIntervalSet = (weekInterval != null);
        boolean weekIntervalExprSet = (weekIntervalExpr != null) && (weekIntervalExpr.length() > 0);
        // Passes only when exactly one source is set. For example, weekInterval 2 with an empty
        // expression passes, while weekInterval 2 with a non-empty expression fails, and so does
        // setting neither.
        if (weekIntervalSet || weekIntervalExprSet) {
            if (!(weekIntervalSet && weekIntervalExprSet)) {
                validWeekIntervalCheck = true;
            }
        }
        if (!validWeekIntervalCheck) {
            vc.pm_val_amsg("Either weekInterval or weekIntervalExpr must be non-null if recurrence is set to weekly.");
        }
        else {
            //weekInterval/weekIntervalExpr value not checked.  Continue with the other checks
            if (daysOfWeek == null || daysOfWeek.length == 0) {
                vc.pm_val_amsg("At least one Day of the week must be selected if recurrence is set to weekly.");
            }
        }
        // The expression goes through vex even when a check above failed or the expression is
        // null.
        objectToValidate.setWeekIntervalExpr(vc.vex(objectToValidate.getWeekIntervalExpr(), msg));
		return null;
	}
}
