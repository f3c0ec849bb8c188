/*
 * Supplies the same fixed working calendar for every calendar name. Day indexes 1 to 5 each have
 * one 480-minute period starting at minute 540, indexes 0 and 6 have none, and there are no
 * date-specific entries. The default name is null, and the ServiceContext variant throws.
 */
package com.torneno.environments.minimal;

import com.torneno.core.expr.calendar.PortableCalendarDateElement;
import com.torneno.core.expr.calendar.PortableCalendarElement;
import com.torneno.core.expr.calendar.PortableWorkingCalendar;
import com.torneno.core.expr.portable.environment.CalendarProvider;
import com.torneno.services.ServiceContext;

public class MinimalCalendarProvider implements CalendarProvider {

  // An eight-hour workday starting at 9:00
  private static final class StandardWorkday implements PortableCalendarElement {
    @Override
    public int getLengthInMinutes() {
      return 8 * 60;
    }
    @Override
    public int getMinuteOfDay() {
      return 9 * 60;
    }
  }

  private static final class MinimalWorkingCalendar extends PortableWorkingCalendar {

    private final PortableCalendarElement[][] defaultDayOfWeek;

    // Days 1 to 5 get a standard workday; days 0 and 6 have no working time
    public MinimalWorkingCalendar() {
      defaultDayOfWeek = new PortableCalendarElement[7][];
      // An empty array rather than null, so callers iterate over no periods for this day.
      defaultDayOfWeek[0] = new PortableCalendarElement[0];
      for (int i=1; i<6; i++) {
        defaultDayOfWeek[i] = new PortableCalendarElement[1];
        // Each working day gets its own StandardWorkday instance.
        defaultDayOfWeek[i][0] = new StandardWorkday();
      }
      defaultDayOfWeek[6] = new PortableCalendarElement[0];
    }

    @Override
    public PortableCalendarElement[][] getDefaultDayOfWeek() {
      return defaultDayOfWeek;
    }

    @Override
    public PortableCalendarDateElement[] getSpecific() {
      // A new empty array on each call, so there are never any specific dates.
      return new PortableCalendarDateElement[0];
    }
  }

  /**
   * Shared by all callers, and getDefaultDayOfWeek returns the array held here, not a copy.
   */
  public static final MinimalWorkingCalendar DEFAULT_WORKING_CALENDAR = new MinimalWorkingCalendar();

  @Override
  public String getDefaultCalendarName() {
    return null;
  }

  @Override
  public String getDefaultCalendarName(ServiceContext serviceContext) {
    throw new UnsupportedOperationException();
  }

  @Override
  public PortableWorkingCalendar getCalendarByName(ServiceContext serviceContext, String calendarName) {
    // The name and context are ignored.
    return MinimalCalendarProvider.DEFAULT_WORKING_CALENDAR;
  }
}
