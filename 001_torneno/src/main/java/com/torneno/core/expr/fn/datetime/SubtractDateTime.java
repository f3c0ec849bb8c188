/*
 * Implements subtraction by reusing AddDateTime's evaluation and overriding its hooks, so each
 * unit offset moves the date backward. A result more than 100 years before the start is rejected
 * with the SUBTRACT_TOO_DISTANT error. Without a working calendar, the start number becomes epoch
 * milliseconds read as a UTC LocalDateTime, and each unit is applied with its value negated. With
 * a working calendar, the start becomes a Calendar and each unit goes through that calendar's
 * subtract methods, which receive the 100-year limit themselves. The error code for invalid unit
 * values is the subtract-specific negative one.
 */
package com.torneno.core.expr.fn.datetime;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.calendar.PortableWorkingCalendar;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.type.Cast;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Calendar;
import java.util.Map;
import java.util.Set;

public class SubtractDateTime extends AddDateTime {

  public static final String FN_NAME = "subtractDateTime";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  @Override
  public Value eval(EvalPath currentPath, Value[] p, AppianScriptContext asc) throws ScriptException {
    return super.eval(currentPath, p, asc); // nothing special to do here
  }

  @Override
  protected LocalDateTime calculateDateTimeNoWorkingCalendar(Double startDateTime, Map<DateTimeUnit, Integer> dateTimeUnitMap) {
    // The start is read in UTC, so the unit steps below involve no zone or daylight-saving shifts.
    LocalDateTime unchangedParameterDerivedOriginalDateTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(Cast.toJavaTimestamp(startDateTime.doubleValue())), ZoneOffset.UTC);

    // this is the most extreme allowable result
    LocalDateTime mostExtremeAllowableResult = unchangedParameterDerivedOriginalDateTime.plusYears(-100L);

    // The limit comes from the unchanged start. For example, a start in 2020 allows results back
    // to the same instant in 1920.
    LocalDateTime newDateTime = unchangedParameterDerivedOriginalDateTime;
    for (Map.Entry<DateTimeUnit, Integer> entry : dateTimeUnitMap.entrySet()) {
      // The parent's dateTimeUnitOperation receives the negated value, so a positive 3 DAYS moves
      // three days back. Units are applied in the map's iteration order.
      newDateTime = dateTimeUnitOperation(newDateTime, entry.getKey(), -1 * entry.getValue());
    }

    // The check runs only once, after all units have been applied.
    validateResult(mostExtremeAllowableResult, newDateTime);
    return newDateTime;
  }

  @Override
  protected Calendar calculateDateTimeWithWorkingCalendar(Double startDateTime, Map<DateTimeUnit, Integer> dateTimeUnitMap,
          PortableWorkingCalendar workingCalendar) {
    Value originalDateTimeValue = Type.TIMESTAMP.valueOf(startDateTime);
    Calendar unchangedParameterDerivedOriginalDateTime = originalDateTimeValue.calendarDateOf(workingCalendar, Value.CalendarPosition.EXACT);

    // this is the most extreme allowable result
    Calendar mostExtremeAllowableResult = (Calendar) unchangedParameterDerivedOriginalDateTime.clone();
    // The limit is computed on a clone because Calendar.add mutates in place, and the start object
    // itself becomes newDateTime below.
    mostExtremeAllowableResult.add(Calendar.YEAR, -100);

    Calendar newDateTime = unchangedParameterDerivedOriginalDateTime;

    // handle no operations case
    if (dateTimeUnitMap.isEmpty()) {
      // Even an empty request runs one working-calendar step and adjustAddFinal. The put writes
      // into the map that was passed in.
      dateTimeUnitMap.put(DateTimeUnit.MINUTES, 0);
    }

    // iterate through each parameter and operation and execute it
    for (Map.Entry<DateTimeUnit, Integer> entry : dateTimeUnitMap.entrySet()) {
      // Unlike the path without a working calendar, the value is passed here without negation. The
      // override below chooses the subtract* methods instead.
      newDateTime = dateTimeUnitOperationWithWorkingCalendar(newDateTime, entry.getKey(), entry.getValue(), workingCalendar, mostExtremeAllowableResult);
    }

    // adjustAddFinal is applied once, after every unit step.
    return workingCalendar.adjustAddFinal(newDateTime);
  }

  /**
   * Method to perform a given calendar operation on a given value. In subtract's implementation, this performs the given operation by
   * subtracting instead of adding.
   */
  @Override
  protected Calendar dateTimeUnitOperationWithWorkingCalendar(Calendar cal, DateTimeUnit unit, Integer value, PortableWorkingCalendar workingCalendar,
          Calendar mostExtremeAllowableResult) {
    try {
      switch (unit) {
        case YEARS:
          cal = workingCalendar.subtractYearsNoGmtAdjustment(cal, value, mostExtremeAllowableResult);
          break;
        case MONTHS:
          cal = workingCalendar.subtractMonthsNoGmtAdjustment(cal, value, mostExtremeAllowableResult);
          break;
        case DAYS:
          cal = workingCalendar.subtractDaysNoGmtAdjustment(cal, value, mostExtremeAllowableResult);
          break;
        case HOURS:
          cal = workingCalendar.subtractHoursNoGmtAdjustment(cal, value, mostExtremeAllowableResult);
          break;
        case MINUTES:
          cal = workingCalendar.subtractMinutesNoGmtAdjustment(cal, value, mostExtremeAllowableResult);
          break;
        case SECONDS:
          cal = workingCalendar.subtractSecondsNoGmtAdjustment(cal, value, mostExtremeAllowableResult);
          break;
        // A unit without a case here leaves the calendar unchanged.
        default:
          break;
      }
    } catch (IllegalArgumentException e) {
      // An IllegalArgumentException from any working-calendar step is reported as the same
      // too-distant error that validateResult raises.
      throw new AppianRuntimeException(ErrorCode.ADD_SUBTRACT_DATETIME_SUBTRACT_TOO_DISTANT);
    }
    return cal;
  }

  @Override
  protected void validateResult(LocalDateTime mostExtremeAllowableResult, LocalDateTime result) {
    // isBefore is strict, so a result exactly 100 years back is accepted.
    if (result.isBefore(mostExtremeAllowableResult)) {
      throw new AppianRuntimeException(ErrorCode.ADD_SUBTRACT_DATETIME_SUBTRACT_TOO_DISTANT);
    }
  }
  
  @Override
  protected ErrorCode getUnitValidationErrorCode() {
    // Supplies the subtract-specific error code used for invalid unit values.
    return ErrorCode.ADD_SUBTRACT_DATETIME_SUBTRACT_NEGATIVE;
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }
  
  
}
