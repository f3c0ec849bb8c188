/*
 * Binds date and time function names, with many aliases, to their implementations in the
 * repository passed to registerFunctions. Several classes answer to more than one name: Milli
 * takes four, and ToGMT and ToLocal take three each. Every name gets a separate new instance. Five
 * names come from FN_ID constants on the classes rather than from literals, so their spelling is
 * fixed in those class files.
 */
package com.torneno.core.expr.fn.modules.core;

import com.torneno.core.expr.fn.FunctionModule;
import com.torneno.core.expr.fn.datetime.AddDateTime;
import com.torneno.core.expr.fn.datetime.ArabicTimeStampAppianInternal;
import com.torneno.core.expr.fn.datetime.DateConstructor;
import com.torneno.core.expr.fn.datetime.DateDifference;
import com.torneno.core.expr.fn.datetime.Day;
import com.torneno.core.expr.fn.datetime.DayOfYear;
import com.torneno.core.expr.fn.datetime.Days360;
import com.torneno.core.expr.fn.datetime.DaysInDate;
import com.torneno.core.expr.fn.datetime.DaysInMonth;
import com.torneno.core.expr.fn.datetime.EDate;
import com.torneno.core.expr.fn.datetime.EndOfMonth;
import com.torneno.core.expr.fn.datetime.Hour;
import com.torneno.core.expr.fn.datetime.IntervalDS;
import com.torneno.core.expr.fn.datetime.IsBetween;
import com.torneno.core.expr.fn.datetime.IsLeapYear;
import com.torneno.core.expr.fn.datetime.LastNDays;
import com.torneno.core.expr.fn.datetime.LastNDaysSince;
import com.torneno.core.expr.fn.datetime.Milli;
import com.torneno.core.expr.fn.datetime.Minute;
import com.torneno.core.expr.fn.datetime.Month;
import com.torneno.core.expr.fn.datetime.NetWorkDays;
import com.torneno.core.expr.fn.datetime.Now;
import com.torneno.core.expr.fn.datetime.NowAppianInternal;
import com.torneno.core.expr.fn.datetime.RelativeTimestampFunction;
import com.torneno.core.expr.fn.datetime.Second;
import com.torneno.core.expr.fn.datetime.SubtractDateTime;
import com.torneno.core.expr.fn.datetime.TimeConstructor;
import com.torneno.core.expr.fn.datetime.TimeValue;
import com.torneno.core.expr.fn.datetime.TimestampConstructor;
import com.torneno.core.expr.fn.datetime.TimezoneId;
import com.torneno.core.expr.fn.datetime.TimezoneMinutes;
import com.torneno.core.expr.fn.datetime.ToGMT;
import com.torneno.core.expr.fn.datetime.ToLocal;
import com.torneno.core.expr.fn.datetime.Today;
import com.torneno.core.expr.fn.datetime.ValidateDate;
import com.torneno.core.expr.fn.datetime.ValidateTime;
import com.torneno.core.expr.fn.datetime.WeekNumber;
import com.torneno.core.expr.fn.datetime.Weekday;
import com.torneno.core.expr.fn.datetime.WorkDay;
import com.torneno.core.expr.fn.datetime.Year;
import com.torneno.core.expr.fn.datetime.YearFraction;
import com.torneno.core.expr.tree.GenericFunctionRepository;

/**
 * Registers the date and time functions.
 */
public class DateTimeFunctions implements FunctionModule {

  /**
   * Nothing is evaluated here; the method only pairs keys with new objects. Removing one alias
   * line drops that spelling and leaves the class's other names untouched.
   */
  @Override
  public void registerFunctions(GenericFunctionRepository repository) {
    repository.register("date", new DateConstructor());
    repository.register("datedif", new DateDifference());
    repository.register("datedifference", new DateDifference());
    repository.register("weekday", new Weekday());
    repository.register("day", new Day());
    // days is bound to Day, the same class as day, and not to DaysInDate or Days360. It is
    // therefore only an alias of day.
    repository.register("days", new Day());
    repository.register("days360", new Days360());
    repository.register("dayofyear", new DayOfYear());
    repository.register("daysindate", new DaysInDate());
    repository.register("daysinmonth", new DaysInMonth());
    repository.register("edate", new EDate());
    repository.register("eomonth", new EndOfMonth());
    repository.register("hour", new Hour());
    repository.register("hours", new Hour());
    repository.register("intervalds", new IntervalDS());
    // interval_d_s keeps its underscores and intervalds does not, but both reach IntervalDS.
    repository.register("interval_d_s", new IntervalDS());
    repository.register("isleapyear", new IsLeapYear());
    repository.register("lastndays", new LastNDays());
    repository.register("lastndayssince", new LastNDaysSince());
    // Milli is registered four times, under milli, millisecond, millis and milliseconds.
    repository.register("milli", new Milli());
    repository.register("millisecond", new Milli());
    repository.register("millis", new Milli());
    repository.register("milliseconds", new Milli());
    repository.register("minute", new Minute());
    repository.register("minutes", new Minute());
    repository.register("month", new Month());
    repository.register("months", new Month());
    repository.register("networkdays", new NetWorkDays());
    repository.register("networkday", new NetWorkDays());
    repository.register("now", new Now());
    repository.register("nowtimestamp", new Now());
    // The internal now name is bound to its own class rather than to Now, so a change to Now does
    // not reach it.
    repository.register("now_appian_internal", new NowAppianInternal());
    repository.register("second", new Second());
    repository.register("seconds", new Second());
    repository.register("time", new TimeConstructor());
    // datetime and timestamp both build a TimestampConstructor, while time on its own goes to
    // TimeConstructor.
    repository.register("datetime", new TimestampConstructor());
    repository.register("timestamp", new TimestampConstructor());
    repository.register("timevalue", new TimeValue());
    repository.register("timezoneid", new TimezoneId());
    // timezone is bound to TimezoneMinutes, not TimezoneId; TimezoneId is reached only through
    // timezoneid.
    repository.register("timezone", new TimezoneMinutes());
    repository.register("today", new Today());
    repository.register("todaydate", new Today());
    // local, gmtoffset and fromlocal all map to ToGMT, and the next three names map to ToLocal.
    // The name gmt therefore reaches ToLocal, not ToGMT, so check the class on each line rather
    // than the name when editing these.
    repository.register("local", new ToGMT());
    repository.register("gmtoffset", new ToGMT());
    repository.register("fromlocal", new ToGMT());
    repository.register("tolocal", new ToLocal());
    repository.register("localoffset", new ToLocal());
    repository.register("gmt", new ToLocal());
    repository.register("weeknum", new WeekNumber());
    // weeks is an alias of weeknum; both reach WeekNumber.
    repository.register("weeks", new WeekNumber());
    repository.register("workday", new WorkDay());
    repository.register("workdays", new WorkDay());
    repository.register("year", new Year());
    repository.register("years", new Year());
    repository.register("yearfrac", new YearFraction());
    repository.register("yearfraction", new YearFraction());
    // The next five registrations take their keys from each class's FN_ID constant instead of a
    // literal string.
    repository.register(AddDateTime.FN_ID, new AddDateTime());
    repository.register(SubtractDateTime.FN_ID, new SubtractDateTime());
    repository.register(IsBetween.FN_ID, new IsBetween());
    repository.register(RelativeTimestampFunction.FN_ID, new RelativeTimestampFunction());
    repository.register(ArabicTimeStampAppianInternal.FN_ID, new ArabicTimeStampAppianInternal());
    // The two validation names each map to a single class and have no aliases, unlike many public
    // names above.
    repository.register("validatedate_appian_internal", new ValidateDate());
    repository.register("validatetime_appian_internal", new ValidateTime());
  }
}
