package com.torneno.suiteapi.process;

/**
 * The start schedule of a node of a process model.
 */
public class Schedule extends AbstractSchedule {

  private static final long serialVersionUID = 1L;
}
