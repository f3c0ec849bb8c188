package com.torneno.suiteapi.process.calendar;

import com.torneno.core.expr.calendar.CoreWorkingCalendar;

/**
 * A working calendar of the system (its working days and hours, in its time zone), as the process
 * and expression services give it by name.
 */
public class WorkingCalendar extends CoreWorkingCalendar {
}
