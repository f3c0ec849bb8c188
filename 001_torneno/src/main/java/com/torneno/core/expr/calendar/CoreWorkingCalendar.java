package com.torneno.core.expr.calendar;

import com.torneno.core.expr.fn.datetime.DatetimeAddition;
import com.torneno.core.type.timestamp_with_tz.Timezones;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * A working calendar containing possible definitions that a working schedule can be defined by.
 */
public class CoreWorkingCalendar extends PortableWorkingCalendar {

  private Long id;
  private String name;
  private Boolean system;
  private Boolean disallowDelete;
  private CoreCalendarElement[][] defaultDayOfWeek;
  private CoreCalendarDateElement[] specific;

  /**
   * Returns false as soon as one element has its start or its end past minute 0. An empty day, or
   * a day where every element both starts and ends at minute 0, counts as non-working.
   */
  public static boolean isNonWorking(final CoreCalendarElement[] day) {
    for (CoreCalendarElement coreCalendarElement : day) {
      int startTime = coreCalendarElement.getMinuteOfDay();
      int endTime = startTime + coreCalendarElement.getLengthInMinutes();

      if (startTime != 0 || endTime != 0) {
        return false;
      }
    }

    return true;
  }

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  @Override
  public CoreCalendarElement[][] getDefaultDayOfWeek() {
    // This is a shallow copy. The outer array is new, but each day's element array is still shared
    // with this calendar.
    return defaultDayOfWeek == null ? null : Arrays.copyOf(defaultDayOfWeek, defaultDayOfWeek.length);
  }

  public void setDefaultDayOfWeek(final CoreCalendarElement[][] defaultDayOfWeek) {
    if (defaultDayOfWeek == null) {
      this.defaultDayOfWeek = null;
    } else {
      // Copies only the outer array. The per-day arrays and their elements stay shared with the
      // caller.
      this.defaultDayOfWeek = new CoreCalendarElement[defaultDayOfWeek.length][];
      System.arraycopy(defaultDayOfWeek, 0, this.defaultDayOfWeek, 0, defaultDayOfWeek.length);
    }
  }

  public Boolean getDisallowDelete() {
    return disallowDelete;
  }

  public void setDisallowDelete(Boolean defaultCalendar) {
    this.disallowDelete = defaultCalendar;
  }

  @Override
  public CoreCalendarDateElement[] getSpecific() {
    return specific == null ? null : Arrays.copyOf(specific, specific.length);
  }

  public void setSpecific(final CoreCalendarDateElement[] specific) {
    // Copies the array itself. The date elements in it are still shared with the caller.
    this.specific = specific == null ? null : Arrays.copyOf(specific, specific.length);
  }

  public Boolean getSystem() {
    return system;
  }

  public void setSystem(Boolean system) {
    this.system = system;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append('[');
    sb.append("timeZoneId=").append(timeZoneId);
    sb.append(", system=").append(system);
    sb.append(", disallowDelete=").append(disallowDelete);
    if (defaultDayOfWeek != null) {
      for (int i = 0; i < defaultDayOfWeek.length; i++) {
        sb.append(", defaultDayOfWeek ").append(i).append("=").append('[');
        CoreCalendarElement[] dow = defaultDayOfWeek[i];
        for (int j = 0; j < dow.length; j++) {
          CoreCalendarElement segment = dow[j];
          sb.append(segment).append(',');
        }
        // Removes the comma after the last segment of this day.
        if (dow.length > 0) {
          sb.deleteCharAt(sb.length() - 1);
        }
        sb.append(']');
      }
    }

    if (specific != null) {
      for (CoreCalendarDateElement segment: specific) {
        sb.append(',');
        sb.append(segment);
      }
    }
    sb.append(']');
    return sb.toString();
  }
  /**
   * Convert a calendar plus a timestamp plus a declared timezone to an appropriate Calendar
   *
   * @param timestamp Timestamp without timezone
   * @param defaultTimeZone Default timezone to be used when the workingCalendar does not have a timezone
   * @return calendar representation for timestamp
   */
  public Calendar calendarFromTimestamp(final Timestamp timestamp, final TimeZone defaultTimeZone) {
    String timeZoneId = getTimeZoneId();
    TimeZone timeZone = defaultTimeZone;

    // A null or empty time zone id falls back to defaultTimeZone.
    if (timeZoneId != null && timeZoneId.length() > 0) {
      timeZone = Timezones.getTimeZone(timeZoneId);
    }

    return DatetimeAddition.addCalendar(timestamp, timeZone);
  }
}
