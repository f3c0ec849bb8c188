/*
 * Checks a monthly recurrence: exactly one of monthInterval and monthIntervalExpr must be set.
 * Then, for a non-weekday-based schedule, exactly one of dayOfMonth and dayOfMonthExpr must be
 * set; for a weekday-based one, both weekType and dayOfWeek must be set. Each check sends its
 * message through pm_val_amsg. Afterwards the expressions are replaced by their vex results, and
 * null is returned.
 */
package com.torneno.core.design.validation;

import com.torneno.core.design.validation.annotation.Validate;
import com.torneno.suiteapi.process.RecurringInterval;

import java.lang.annotation.Annotation;

public class MonthlyValidator extends Validator<RecurringInterval.Monthly>
{
    public MonthlyValidator() {
        super(Validate.class, RecurringInterval.Monthly.class);
    }

    /**
     * @return always null. After validation, sets the day of month and month interval expressions
     */
    @Override
    public Object validate(final ValidationContext vc, final Annotation annotation, final Location msg, final Object containingObject,
            final RecurringInterval.Monthly objectToValidate, final Object contextFromParent)
    {
        if (objectToValidate == null)
        {
            return null;
        }

        Integer monthInterval = objectToValidate.getMonthInterval();
        String monthIntervalExpr = objectToValidate.getMonthIntervalExpr();
        boolean weekdayBased = objectToValidate.getWeekdayBased();
        Integer dayOfMonth = objectToValidate.getDayOfMonth();
        String dayOfMonthExpr = objectToValidate.getDayOfMonthExpr();
        Integer dayOfWeek = objectToValidate.getDayOfWeek();
        Integer weekType = objectToValidate.getWeekType();

        boolean monthIntervalSet = monthInterval != null;
        // An empty expression string counts as unset, just like null.
        boolean monthIntervalExprSet = monthIntervalExpr != null && monthIntervalExpr.length() > 0;

        // An exclusive or: both set fails just as neither set does. For example, monthInterval 2
        // with expression "=1" is rejected.
        boolean valid = (monthIntervalSet || monthIntervalExprSet) && (!monthIntervalSet || !monthIntervalExprSet);
        if (!valid)
        {
            vc.pm_val_amsg("Either monthInterval or monthIntervalExpr must be non-null if recurrence is set to monthly.");
        }
        else
        {
            // Day checks run only after the month check passes, so at most one of these messages
            // appears per call.
            if (!weekdayBased)
            {
                boolean dayOfMonthSet = dayOfMonth != null;
                boolean dayOfMonthExprExprSet = dayOfMonthExpr != null && dayOfMonthExpr.length() > 0;
                valid = (dayOfMonthSet || dayOfMonthExprExprSet) && (!dayOfMonthSet || !dayOfMonthExprExprSet);
                if (!valid)
                {
                    vc.pm_val_amsg("Either dayOfMonth or dayOfMonthExpr must be non-null if weekdayBased is set to false.");
                }
            }
            else
            {
                if (weekType == null || dayOfWeek == null)
                {
                    vc.pm_val_amsg("Both weekType and dayOfWeek must be non-null if weekdayBased is set to true.");
                }
            }
        }

        // If months or days are expressions, validate their expression validity.
        if (!objectToValidate.getWeekdayBased())
        {
            // This runs even after earlier messages. The expressions are replaced by their vex
            // results; a weekday-based schedule has no day of month expression to check.
            objectToValidate.setDayOfMonthExpr(vc.vex(objectToValidate.getDayOfMonthExpr(), msg));
        }
        // The month interval expression goes through vex whether or not the checks above failed.
        objectToValidate.setMonthIntervalExpr(vc.vex(objectToValidate.getMonthIntervalExpr(), msg));
        return null;
    }
}
