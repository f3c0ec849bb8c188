package com.torneno.core.expr.calendar;

/**
 * A period of working time in a day of a working calendar: where it starts, in minutes after
 * midnight, and how long it lasts.
 */
public interface PortableCalendarElement {

  int getMinuteOfDay();

  int getLengthInMinutes();
}
