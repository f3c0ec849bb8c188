package com.torneno.core.expr;

import com.torneno.core.expr.calendar.PortableWorkingCalendar;

/**
 * Looks up a working calendar from its name.
 */
public interface WorkingCalendarProvider {

  /**
   * <p>Gets a working calendar by name.</p>
   *
   * @param calendarName The calendar name.
   * @return An appropriate working calendar.
   */
  PortableWorkingCalendar getWorkingCalendar(String calendarName);
}
