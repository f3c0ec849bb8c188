/*
 * Shifts a base timestamp by keyword-supplied offsets and returns the result as a TIMESTAMP value.
 * A missing or null base falls back to the context's current timestamp, which CastNumber turns
 * into a java.sql.Timestamp and loads into a GregorianCalendar. Years and months go through
 * Calendar.add first. Every smaller unit is folded into one millisecond total that is added to the
 * calendar's epoch time, and the sum is converted back to the engine's timestamp number. The
 * KEYWORDS array sets both the accepted keyword names and the argument slot that eval reads for
 * each of them.
 */
package com.torneno.core.expr.fn.datetime;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.fn.ResourceBoundCategory;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.type.date.CastNumber;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Returns a Datetime relative to a base Datetime. All parameters are keyword arguments; years and months are added
 * through the calendar, the smaller units are summed up as milliseconds.
 */
public class RelativeTimestampFunction extends PublicFunction {

  private static final long serialVersionUID = 1L;
  public static final String FN_NAME = "relativeTimestamp";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  private static final int MS_PER_SECOND = 1000;
  private static final int SECOND_PER_MINUTE = 60;
  private static final int MINUTE_PER_HOUR = 60;
  private static final int HOUR_PER_DAY = 24;
  private static final int DAY_PER_WEEK = 7;

  public static final String BASE_KEYWORD = "base";
  public static final String YEARS_KEYWORD = "years";
  public static final String MONTHS_KEYWORD = "months";
  public static final String DAYS_KEYWORD = "days";
  public static final String WEEKS_KEYWORD = "weeks";
  public static final String HOURS_KEYWORD = "hours";
  public static final String MINUTES_KEYWORD = "minutes";
  public static final String SECONDS_KEYWORD = "seconds";
  public static final String MS_KEYWORD = "ms";

  /**
   * Each *_POS index below is looked up in this order, and the constructor registers the same
   * array. Reordering it therefore changes which argument slot each keyword is read from.
   */
  private static final String[] KEYWORDS = {
    BASE_KEYWORD,
    YEARS_KEYWORD,
    MONTHS_KEYWORD,
    DAYS_KEYWORD,
    WEEKS_KEYWORD,
    HOURS_KEYWORD,
    MINUTES_KEYWORD,
    SECONDS_KEYWORD,
    MS_KEYWORD
  };
  private final static List<String> LIST_OF_KEYWORDS = Collections.unmodifiableList(Arrays.asList(KEYWORDS));

  /**
   * These indexes are resolved once when the class loads. For example, BASE_POS is 0 and MS_POS is
   * 8.
   */
  private final static int BASE_POS = LIST_OF_KEYWORDS.indexOf(BASE_KEYWORD);
  private final static int YEARS_POS = LIST_OF_KEYWORDS.indexOf(YEARS_KEYWORD);
  private final static int MONTHS_POS = LIST_OF_KEYWORDS.indexOf(MONTHS_KEYWORD);
  private final static int DAYS_POS = LIST_OF_KEYWORDS.indexOf(DAYS_KEYWORD);
  private final static int WEEKS_POS = LIST_OF_KEYWORDS.indexOf(WEEKS_KEYWORD);
  private final static int HOURS_POS = LIST_OF_KEYWORDS.indexOf(HOURS_KEYWORD);
  private final static int MINUTES_POS = LIST_OF_KEYWORDS.indexOf(MINUTES_KEYWORD);
  private final static int SECONDS_POS = LIST_OF_KEYWORDS.indexOf(SECONDS_KEYWORD);
  private final static int MS_POS = LIST_OF_KEYWORDS.indexOf(MS_KEYWORD);
  // the number of keywords (we have as many parameters as keywords)
  private final static int COUNT_OF_KEYWORDS = KEYWORDS.length;

  /**
   * Registers KEYWORDS so that arguments can be passed by name, using the same order the *_POS
   * constants index.
   */
  public RelativeTimestampFunction() {
    super();
    setKeywords(KEYWORDS);
  }

  // default values will be null if possible
  private static Value valueAtIndex(Value[] values, int index) {
    // Returns a NULL-typed value both when the array is too short (trailing keywords omitted) and
    // when the slot holds a Java null. This lets eval test every argument with isNull() alone,
    // with no bounds or null checks.
    return (values.length > index) ? (values[index] != null) ? values[index] : Type.NULL.valueOf(null) : Type.NULL.valueOf(null);
  }

  @Override
  public Value eval(EvalPath currentPath, Value[] values, AppianScriptContext asc) throws ScriptException {

    // grab N parameters
    check(values, 0, COUNT_OF_KEYWORDS);
    Value baseValue = valueAtIndex(values, BASE_POS);
    Value yearsValue = valueAtIndex(values, YEARS_POS);
    Value monthsValue = valueAtIndex(values, MONTHS_POS);
    Value weeksValue = valueAtIndex(values, WEEKS_POS);
    Value daysValue = valueAtIndex(values, DAYS_POS);
    Value hoursValue = valueAtIndex(values, HOURS_POS);
    Value minutesValue = valueAtIndex(values, MINUTES_POS);
    Value secondsValue = valueAtIndex(values, SECONDS_POS);
    Value msValue = valueAtIndex(values, MS_POS);

    // set up Calendar
    double baseDouble = baseValue.isNull() ? asc.getCurrentTimestamp() : baseValue.doubleValue();
    // A null from CastNumber.toTimestamp stops evaluation with an IllegalArgumentException that
    // carries only the keyword name.
    Timestamp base = CastNumber.toTimestamp(baseDouble);
    if (base == null) {
      throw new IllegalArgumentException(BASE_KEYWORD);
    }
    // A new GregorianCalendar uses the JVM default time zone and locale, so the year and month
    // additions follow that zone's calendar.
    GregorianCalendar value = new GregorianCalendar();
    value.setTime(base);

    // Years are added before months, and Calendar.add clamps the day of month. For example, 31
    // January 2024 plus 1 year and 1 month becomes 31 January 2025 and then 28 February 2025.
    if (!yearsValue.isNull()) {
      value.add(Calendar.YEAR, yearsValue.intValue());
    }
    if (!monthsValue.isNull()) {
      value.add(Calendar.MONTH, monthsValue.intValue());
    }

    // The smaller units are summed as a double, so fractions count: seconds=1.5 adds 1,500 ms.
    // Days and weeks are fixed multiples of 24 hours here, not calendar steps like years and
    // months.
    double milliseconds = 0;
    if (!msValue.isNull()) {
      milliseconds = msValue.doubleValue();
    }
    if (!secondsValue.isNull()) {
      milliseconds += secondsValue.doubleValue() * MS_PER_SECOND;
    }
    if (!minutesValue.isNull()) {
      milliseconds += minutesValue.doubleValue() * MS_PER_SECOND * SECOND_PER_MINUTE;
    }
    if (!hoursValue.isNull()) {
      milliseconds += hoursValue.doubleValue() * MS_PER_SECOND * SECOND_PER_MINUTE * MINUTE_PER_HOUR;
    }
    if (!daysValue.isNull()) {
      // Each product starts from doubleValue(), so the int constants are multiplied in double
      // arithmetic and cannot overflow. One day is 1000*60*60*24 = 86,400,000 ms, and one week is
      // 604,800,000 ms.
      milliseconds += daysValue.doubleValue() * MS_PER_SECOND * SECOND_PER_MINUTE * MINUTE_PER_HOUR * HOUR_PER_DAY;
    }
    if (!weeksValue.isNull()) {
      milliseconds += weeksValue.doubleValue() * MS_PER_SECOND * SECOND_PER_MINUTE * MINUTE_PER_HOUR * HOUR_PER_DAY * DAY_PER_WEEK;
    }
    // the cast truncates fractional milliseconds; a long keeps offsets beyond the int range
    long timestamp = value.getTimeInMillis() + (long) milliseconds;

    // timestamp to Appian Timestamp for output into a value
    double timestampDouble = CastNumber.toKTimestamp(timestamp);

    // The epoch-millisecond result has already been converted by CastNumber.toKTimestamp, so
    // TIMESTAMP is built from the engine's own number form.
    return Type.TIMESTAMP.valueOf(timestampDouble);
  }

  @Override
  public ResourceBoundCategory getResourceBoundCategory() {
    // Reports NON_IO_BOUND. The work in eval is calendar and arithmetic steps on its arguments.
    return ResourceBoundCategory.NON_IO_BOUND;
  }
}
