/*
 * Counts days between two dates on a 360-day year of twelve 30-day months. op unwraps the integer
 * date arguments, turns a null or Integer.MIN_VALUE date into a null result and a null method into
 * 0, and then calls days360. That method converts the integers to Java dates and calendars, clamps
 * day 31 according to the method and subtracts the day360 serial numbers of the two calendars.
 */
package com.torneno.core.expr.fn.datetime;

import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.fn.PublicSignature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.type.Cast;

import java.util.Calendar;
import java.util.Date;
import java.util.Set;

public class Days360 extends PublicSignature {

  public static final String FN_NAME = "days360";
  // Scale: NASD, European
  public static final int NASD = 0;
  public static final int EUROPEAN = 1;
  public static final int DEFAULT = 0;

  public Days360() {
    super(Type.INTEGER, Type.DATE, Type.DATE, Type.INTEGER);
    setDefaultParameters(null, null, Type.INTEGER.valueOf(DEFAULT));
  }

  @Override
  protected Value op(boolean propogateNull[], Value[] values) {
    Integer start = (Integer) values[0].getValue();
    Integer end = (Integer) values[1].getValue();
    Integer method = (Integer) values[2].getValue();
    if (start == null || end == null || start == Integer.MIN_VALUE || end == Integer.MIN_VALUE) {
      return Type.INTEGER.valueOf(null);
    }
    if (method == null) {
      method = DEFAULT;
    }
    return Type.INTEGER.valueOf(days360(start, end, method));
  }

  public static Integer days360(int start, int end, int method) {
    Date startDate = Cast.toJavaDate(start);
    Date endDate = Cast.toJavaDate(end);
    return days360(startDate, endDate, method);
  }

  public static Integer days360(Date startDate, Date endDate, int method) {
    Calendar startCal = newGregorianCalendar();
    startCal.setTime(startDate);
    Calendar endCal = newGregorianCalendar();
    endCal.setTime(endDate);
    // Adjust start date
    if (startCal.get(Calendar.DAY_OF_MONTH) == 31) {
      // A start on the 31st always counts as the 30th under both methods; a February month-end is
      // left as it is.
      startCal.set(Calendar.DAY_OF_MONTH, 30);
    }
    // Adjust end date
    if (method == 1 && endCal.get(Calendar.DAY_OF_MONTH) == 31) {
      endCal.set(Calendar.DAY_OF_MONTH, 30);
    }
    // Method values other than 0 or 1 skip both end-date adjustments, so the end keeps its day 31.
    if (method == 0 && endCal.get(Calendar.DAY_OF_MONTH) == 31) {
      // If the start date < 30, the end date is moved to the 1st of the next month. Otherwise,
      // the end date is adjusted to the 30th of its month.
      if (startCal.get(Calendar.DAY_OF_MONTH) < 30) {
        // Example under method 0: 15 January to 31 January moves the end to 1 February, giving (30
        // + 1) - (0 + 15) = 16 days.
        endCal.add(Calendar.DAY_OF_MONTH, 1);
      } else {
        // A start of 30 or 31 (already clamped to 30) pulls the end back to the 30th, so 30
        // January to 31 March counts as 90 - 30 = 60 days.
        endCal.add(Calendar.DAY_OF_MONTH, -1);
      }
    }
    return day360(endCal) - day360(startCal);
  }

  public static int day360(Calendar cal) {
    int year = cal.get(Calendar.YEAR);
    int month = cal.get(Calendar.MONTH);
    int day = cal.get(Calendar.DAY_OF_MONTH);
    // The month from Calendar is zero-based, which cancels out because only differences are used;
    // 15 March 2024 maps to 728640 + 60 + 15 = 728715.
    return year * 360 + month * 30 + day;
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }
}
