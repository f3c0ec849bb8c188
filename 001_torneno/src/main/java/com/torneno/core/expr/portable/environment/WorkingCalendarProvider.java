/*
 * Declares how working calendars are found: a default calendar name that can be set directly or
 * resolved per service context, lookup of a calendar by name, the calendar id and user locale for
 * a context, and registration of further calendars.
 */
package com.torneno.core.expr.portable.environment;

import com.torneno.core.expr.calendar.CoreWorkingCalendar;
import com.torneno.core.expr.calendar.PortableWorkingCalendar;
import com.torneno.services.ServiceContext;
import com.google.j2objc.annotations.ObjectiveCName;

import java.util.Locale;

@ObjectiveCName("SAILPortableWorkingCalendarProvider")
public interface WorkingCalendarProvider {

  String getDefaultCalendarName();

  void setDefaultCalendarName(String defaultCalendarName);

  String getDefaultCalendarName(ServiceContext sc);

  PortableWorkingCalendar getCalendarByName(ServiceContext sc, String calendarName);

  @ObjectiveCName("calendarIdWithServiceContext:")
  String getCalendarId(ServiceContext sc);

  /**
   * Get the user's locale
   */
  Locale getUserLocale(ServiceContext sc);

  /**
   * Add calendars.
   */
  void addCalendars(CoreWorkingCalendar[] calendars);

}
