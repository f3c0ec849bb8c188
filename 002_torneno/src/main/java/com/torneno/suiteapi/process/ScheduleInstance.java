package com.torneno.suiteapi.process;

/**
 * The start schedule of a node of a running process.
 */
public class ScheduleInstance extends AbstractSchedule {

  private static final long serialVersionUID = 1L;
}
