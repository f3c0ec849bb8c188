package com.torneno.core.expr.portable.environment;

import com.torneno.core.expr.calendar.PortableWorkingCalendar;
import com.torneno.services.ServiceContext;

/**
 * Interface for a provider that can return custom or default working calendars
 */
public interface CalendarProvider {

  /**
   * Gets the name of the default working calendar
   *
   * @param serviceContext the service context to use
   * @return the name of the calendar
   */
  String getDefaultCalendarName(ServiceContext serviceContext);


  /**
   * Gets the name of the default working calendar
   *
   * @return the name of the calendar
   */
  String getDefaultCalendarName();
  
  /**
   * Gets a working calendar by name
   *
   * @param serviceContext the service context to use
   * @param name the name of the calendar
   * @return the working calendar
   */
  PortableWorkingCalendar getCalendarByName(ServiceContext serviceContext, String name);
}
