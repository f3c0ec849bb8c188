/*
 * Validates an interval of six units, from years to minutes, each of which can be set as a
 * constant number or as an expression string. When none of the twelve slots is filled, it reports
 * an error whose wording depends on the parent class held in its ValidationParams. It then runs
 * each of the six expressions through vc.vex and stores the returned strings back. The parent must
 * pass an IntervalValidator.ValidationParams, which is read only when the interval is empty.
 */
package com.torneno.core.design.validation;

import com.torneno.core.design.validation.annotation.Validate;
import com.torneno.suiteapi.process.Interval;
import com.torneno.suiteapi.process.RecurringInterval;

import java.lang.annotation.Annotation;

public class IntervalValidator extends Validator<Interval> {

  /**
   * Holds the class of the object that contains the interval; it is used only to choose the
   * wording of the empty-interval error.
   */
  public static class ValidationParams {
    private Class parentClass;

    public ValidationParams(Class parentClass) {
      this.parentClass = parentClass;
    }

    public Class getParentClass() {
      return this.parentClass;
    }
  }

  public IntervalValidator() {
    super(Validate.class, Interval.class);
  }

  /**
   * Treats null and empty strings alike; a string of spaces counts as present.
   */
  private static boolean isPresent(String expression) {
    return expression != null && expression.length() > 0;
  }

  @Override
  public Object validate(ValidationContext vc, Annotation annotation, Location msg, Object containingObject,
      Interval objectToValidate, Object contextFromParent) {

    if (objectToValidate == null) {
      return null;
    }

    ValidationParams validationParams = (ValidationParams) contextFromParent;

    Long yearInterval = objectToValidate.getYearInterval();
    Long monthInterval = objectToValidate.getMonthInterval();
    Long weekInterval = objectToValidate.getWeekInterval();
    Long dayInterval = objectToValidate.getDayInterval();
    Long hourInterval = objectToValidate.getHourInterval();
    Long minInterval = objectToValidate.getMinInterval();
    String yearIntervalExpr = objectToValidate.getYearIntervalExpr();
    String monthIntervalExpr = objectToValidate.getMonthIntervalExpr();
    String weekIntervalExpr = objectToValidate.getWeekIntervalExpr();
    String dayIntervalExpr = objectToValidate.getDayIntervalExpr();
    String hourIntervalExpr = objectToValidate.getHourIntervalExpr();
    String minIntervalExpr = objectToValidate.getMinIntervalExpr();

    // One non-null constant or one non-empty expression is enough; for example, an interval with
    // only dayInterval set to 0 passes, since the values themselves are not checked.
    boolean constantExists = (yearInterval != null) || (monthInterval != null) || (weekInterval != null) || (dayInterval != null) || (hourInterval != null)
        || (minInterval != null);
    boolean expressionExists = isPresent(yearIntervalExpr) || isPresent(monthIntervalExpr) || isPresent(weekIntervalExpr) || isPresent(dayIntervalExpr)
        || isPresent(hourIntervalExpr) || isPresent(minIntervalExpr);

    if (!constantExists && !expressionExists) {
      // Compared by identity, so a subclass of RecurringInterval gets the second message.
      if (validationParams.getParentClass() == RecurringInterval.class) {
        vc.pm_val_amsg("An interval must be specified if recurrence is set to occur at intervals.");
      } else {
        vc.pm_val_amsg("Must have non-null relativeInterval and non-null fields if \"Delay flow for...\" option is selected.");
      }
    }
    // These run even after the emptiness error and for null or empty expressions; whatever vc.vex
    // returns is stored.
    objectToValidate.setYearIntervalExpr(vc.vex(objectToValidate.getYearIntervalExpr(), msg));
    objectToValidate.setMonthIntervalExpr(vc.vex(objectToValidate.getMonthIntervalExpr(), msg));
    objectToValidate.setWeekIntervalExpr(vc.vex(objectToValidate.getWeekIntervalExpr(), msg));
    objectToValidate.setDayIntervalExpr(vc.vex(objectToValidate.getDayIntervalExpr(), msg));
    objectToValidate.setHourIntervalExpr(vc.vex(objectToValidate.getHourIntervalExpr(), msg));
    objectToValidate.setMinIntervalExpr(vc.vex(objectToValidate.getMinIntervalExpr(), msg));

    return null;
  }
}
