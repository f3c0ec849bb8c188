/*
 * Supplies one fixed working calendar and locale lookups for evaluations, without any stored
 * calendars. Every calendar name resolves to the shared default calendar, and the default name is
 * null. Setting the default name, asking for it by service context, or adding calendars throws
 * UnsupportedOperationException. The calendar id and user locale come from the service context
 * when there is one.
 */
package com.torneno.environments.core;

import com.torneno.core.expr.calendar.CoreWorkingCalendar;
import com.torneno.core.expr.calendar.PortableCalendarDateElement;
import com.torneno.core.expr.calendar.PortableCalendarElement;
import com.torneno.core.expr.calendar.PortableWorkingCalendar;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.core.expr.portable.environment.WorkingCalendarProvider;
import com.torneno.services.ServiceContext;

import java.util.Locale;

public class BaseWorkingCalendarProvider implements WorkingCalendarProvider {
  /**
   * One instance is shared by every provider; getCalendarByName returns it whatever name or
   * context is passed.
   */
  public static final SimpleWorkingCalendar DEFAULT_WORKING_CALENDAR = new SimpleWorkingCalendar();

  @Override
  public String getDefaultCalendarName() {
    return null;
  }

  @Override
  public void setDefaultCalendarName(String defaultCalendarName) {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getDefaultCalendarName(ServiceContext serviceContext) {
    throw new UnsupportedOperationException();
  }

  @Override
  public PortableWorkingCalendar getCalendarByName(ServiceContext serviceContext, String calendarName) {
    return DEFAULT_WORKING_CALENDAR;
  }

  /**
   * An evaluation with no user, such as one through javax.script, has no service context and so no
   * calendar id.
   */
  @Override
  public String getCalendarId(ServiceContext serviceContext) {
    return serviceContext == null ? null : serviceContext.getCalendarID();
  }

  /**
   * With no service context, the default locale of the environment's localization.
   */
  @Override
  public Locale getUserLocale(ServiceContext sc) {
    return sc == null ? EvaluationEnvironment.getLocalization().validateLocale((Locale) null) : sc.getLocale();
  }

  @Override
  public void addCalendars(CoreWorkingCalendar[] workingCalendars) {
    throw new UnsupportedOperationException();
  }

  /**
   * A week of seven day slots: the first and last slots hold no working time, and there are no
   * date-specific entries.
   */
  private static final class SimpleWorkingCalendar extends PortableWorkingCalendar {
    private static final int NUMBER_OF_DAYS = 7;
    private static final int LAST_DAY_OF_WEEK = 6;
    private final PortableCalendarElement[][] defaultDayOfWeek = new PortableCalendarElement[NUMBER_OF_DAYS][];

    public SimpleWorkingCalendar() {
      defaultDayOfWeek[0] = new PortableCalendarElement[0];
      // Runs for slots 1 to 5, since the bound 6 is exclusive, giving each of them one standard
      // workday element.
      for (int i = 1; i < LAST_DAY_OF_WEEK; i++) {
        defaultDayOfWeek[i] = new PortableCalendarElement[1];
        defaultDayOfWeek[i][0] = new StandardWorkday();
      }
      defaultDayOfWeek[LAST_DAY_OF_WEEK] = new PortableCalendarElement[0];
    }

    @Override
    public PortableCalendarElement[][] getDefaultDayOfWeek() {
      return defaultDayOfWeek;
    }

    @Override
    public PortableCalendarDateElement[] getSpecific() {
      // Returns a new empty array on each call, so no single date overrides the weekly pattern.
      return new PortableCalendarDateElement[0];
    }
  }

  /**
   * Working time starts at minute 540 (9:00) and lasts 480 minutes, so it ends at minute 1020
   * (17:00).
   */
  private static final class StandardWorkday implements PortableCalendarElement {
    private static final int EIGHT_HOURS_IN_MINUTES = 8 * 60;
    private static final int NINE_AM_IN_MINUTES = 9 * 60;

    @Override
    public int getLengthInMinutes() {
      return EIGHT_HOURS_IN_MINUTES;
    }

    @Override
    public int getMinuteOfDay() {
      return NINE_AM_IN_MINUTES;
    }
  }
}
