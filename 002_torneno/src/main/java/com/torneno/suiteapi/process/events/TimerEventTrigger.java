/*
 * Adds to an event trigger the schedule it fires on and a recurrence. Both are kept as
 * serializable fields with plain accessors and no checks between them.
 */
package com.torneno.suiteapi.process.events;

import com.torneno.suiteapi.process.Recurrence;
import com.torneno.suiteapi.process.Schedule;

/**
 * An event that fires on a schedule, possibly recurring.
 */
public class TimerEventTrigger extends EventTrigger {

  private static final long serialVersionUID = 1L;

  private Schedule schedule;
  private Recurrence recurrence;

  public Schedule getSchedule() { return schedule; }
  public void setSchedule(Schedule schedule) { this.schedule = schedule; }

  public Recurrence getRecurrence() { return recurrence; }
  public void setRecurrence(Recurrence recurrence) { this.recurrence = recurrence; }
}
