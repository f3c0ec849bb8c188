/*
 * Checks a yearly RecurringInterval. A date-based interval needs exactly one of dayOfMonth or a
 * non-empty dayOfMonthExpr, and a weekday-based interval needs both weekType and dayOfWeek.
 * Failures become context messages, and validate always returns null.
 */
package com.torneno.core.design.validation;

import com.torneno.core.design.validation.annotation.Validate;
import com.torneno.suiteapi.process.RecurringInterval;

import java.lang.annotation.Annotation;

public class YearlyValidator extends Validator<RecurringInterval.Yearly> {
	
	public YearlyValidator(){
		super(Validate.class,
				RecurringInterval.Yearly.class);
	}
	
	public Object validate(ValidationContext vc, Annotation annotation, Location msg, Object containingObject, RecurringInterval.Yearly objectToValidate, Object contextFromParent){
		if(objectToValidate == null){
			return null;
		}
		boolean weekdayBased		= objectToValidate.getWeekdayBased();
		Integer dayOfMonth 			= objectToValidate.getDayOfMonth(),
				weekType 			= objectToValidate.getWeekType(),
				dayOfWeek			= objectToValidate.getDayOfWeek();
		String dayOfMonthExpr 		= objectToValidate.getDayOfMonthExpr();

		if (!weekdayBased) {
            boolean validDayOfMonthCheck = false;
            boolean dayOfMonthSet = (dayOfMonth != null);
            boolean dayOfMonthExprSet = (dayOfMonthExpr != null) && (dayOfMonthExpr.length() > 0);
            // This passes only when exactly one source is set. For example, dayOfMonth 15 with no
            // expression passes, while both set or neither set adds the message.
            if (dayOfMonthSet || dayOfMonthExprSet) {
                if (!(dayOfMonthSet && dayOfMonthExprSet)) {
                    validDayOfMonthCheck = true;
                }
            }
            if (!validDayOfMonthCheck) {
                vc.pm_val_amsg("Either dayOfMonth or dayOfMonthExpr must be non-null if weekdayBased is set to false.");
            }
            // Only the date-based branch passes dayOfMonthExpr through vex. This happens even
            // after the check above has failed.
            objectToValidate.setDayOfMonthExpr(vc.vex(objectToValidate.getDayOfMonthExpr(), msg));
		}
		// If weekdayBased = true then weekType & dayOfWeek must be non-null
		else if (weekType == null || dayOfWeek == null) {
				vc.pm_val_amsg("Both weekType and dayOfWeek must be non-null if weekdayBased is set to true.");
		}
		return null;
	}
}
