/*
 * Validates a timer recurrence. A time zone must be given either as an ID or as an expression, and
 * a given ID must pass isValidTimeZone. The time-zone expression is then checked by vc.vex and
 * written back. The recurring interval and the end, when present, are passed to
 * ValidateProcessModel.validateInContext under the same location.
 */
package com.torneno.core.design.validation;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.common.initialize.TimeZoneInfoProvider;
import com.torneno.core.design.validation.annotation.Validate;
import com.torneno.suiteapi.process.Recurrence;
import com.torneno.suiteapi.process.RecurringInterval;
import com.torneno.util.TimeZoneUtils;

import java.lang.annotation.Annotation;
import java.util.TimeZone;

/**
 * This class does validation on a {@link Recurrence}.
 *
 */
public class RecurrenceValidator extends Validator<Recurrence> {
  /**
   * Time-zone IDs read once from the TimeZoneInfoProvider bean when the validator is built.
   * isValidTimeZone uses them to decide on IDs that resolve to GMT.
   */
  final String availableIds[];

  public RecurrenceValidator() {
    super(Validate.class, Recurrence.class);
    TimeZoneInfoProvider tzip = ApplicationContextHolder.getBean(TimeZoneInfoProvider.class);
    availableIds = tzip.getAvailableTimeZoneIDs();
  }

  @Override
  public Object validate(ValidationContext vc, Annotation annotation, Location msg,
      Object containingObject, Recurrence objectToValidate, Object contextFromParent) {
    if (null == objectToValidate)
      return null;
      String timeZoneId=objectToValidate.getTimeZoneId();
      String timeZoneIdExpr=objectToValidate.getTimeZoneIdExpr();
      // When an ID is present, the expression is not required and only the ID is checked.
      if ((timeZoneId == null) || (timeZoneId.length() == 0)) {
        if ((timeZoneIdExpr == null) || (timeZoneIdExpr.length() == 0))
          vc.pm_val_amsg("Must specify Timer's Recurrence Time Zone.");
      } else {
        if (!isValidTimeZone(timeZoneId))
          vc.pm_val_amsg("Invalid TimeZone for Timer's Recurrence");
      }
      // Runs whether or not an ID was given, so the expression is always passed through vc.vex and
      // the result stored.
      objectToValidate.setTimeZoneIdExpr(vc.vex(objectToValidate.getTimeZoneIdExpr(),msg.copyWith("Repeat Node settings (Timers's Recurrance Time Zone)")));
      // Recurring Interval is not required.
      RecurringInterval recurringInterval=objectToValidate.getRecurringInterval();
      if (null != recurringInterval)
        ValidateProcessModel.validateInContext(vc, msg, recurringInterval, null);

      Recurrence.End end=objectToValidate.getEnd();
      if (null != end) {
        ValidateProcessModel.validateInContext(vc, msg, end, null);
      }

    return null;
  }



  private boolean isValidTimeZone(String timeZoneId)
  {
    // A resolved zone whose ID is not GMT is accepted at once. A GMT result counts only if "GMT"
    // itself was requested or the requested ID is in availableIds; for example, "Foo/Bar"
    // resolving to GMT passes only if it is listed.
    TimeZone timezone = TimeZoneUtils.getTimeZoneOrGMT(timeZoneId);
    if (null==timezone) {
      return false;
    }
    if (!"GMT".equals(timezone.getID())) {
      return true;
    }
    if ("GMT".equals(timeZoneId)) {
      return true;
    }
    for (String id: availableIds) {
      if (timeZoneId.equals(id)) {
        return true;
      }
    }
    return false;
  }


}
