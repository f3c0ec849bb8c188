/*
 * Registers the working calendar functions, handing each one the single WorkingCalendarProvider
 * given at construction, so they all read calendars from the same source. The provider is only
 * stored and passed along; it is not checked for null here, so a null provider reaches the
 * functions unchanged.
 */
package com.torneno.core.expr.fn.modules.core;

import com.torneno.core.expr.fn.FunctionModule;
import com.torneno.core.expr.fn.calendar.CalAddDays;
import com.torneno.core.expr.fn.calendar.CalAddHours;
import com.torneno.core.expr.fn.calendar.CalIsWorkDay;
import com.torneno.core.expr.fn.calendar.CalIsWorkTime;
import com.torneno.core.expr.fn.calendar.CalTimeZoneId;
import com.torneno.core.expr.fn.calendar.CalWorkDays;
import com.torneno.core.expr.fn.calendar.CalWorkHours;
import com.torneno.core.expr.portable.environment.WorkingCalendarProvider;
import com.torneno.core.expr.tree.GenericFunctionRepository;

/**
 * Registers the working calendar functions, which read calendars through the given provider.
 */
public class CalendarFunctions implements FunctionModule {

  private final WorkingCalendarProvider workingCalendarProvider;

  public CalendarFunctions(WorkingCalendarProvider workingCalendarProvider) {
    this.workingCalendarProvider = workingCalendarProvider;
  }

  @Override
  public void registerFunctions(GenericFunctionRepository repository) {
    repository.register("caladddays", new CalAddDays(workingCalendarProvider));
    repository.register("caladdhours", new CalAddHours(workingCalendarProvider));
    repository.register("calisworkday", new CalIsWorkDay(workingCalendarProvider));
    // calisworkdate is a second name for the work day check; it gets its own CalIsWorkDay
    // instance, built from the same provider.
    repository.register("calisworkdate", new CalIsWorkDay(workingCalendarProvider));
    repository.register("calisworktime", new CalIsWorkTime(workingCalendarProvider));
    // The time zone id function is the only one here built without the provider.
    repository.register("caltimezoneid", new CalTimeZoneId());
    repository.register("calworkdays", new CalWorkDays(workingCalendarProvider));
    repository.register("calworkhours", new CalWorkHours(workingCalendarProvider));
  }
}
