package com.torneno.suiteapi.process;

/**
 * A node of a running process, with its escalations and start schedule.
 */
public class RuntimeProcessNode extends AbstractProcessNode {

  private static final long serialVersionUID = 1L;

  private EscalationInstance[] escalations;
  private ScheduleInstance schedule;

  public EscalationInstance[] getEscalations() { return escalations; }
  public void setEscalations(EscalationInstance[] escalations) { this.escalations = escalations; }

  public ScheduleInstance getSchedule() { return schedule; }
  public void setSchedule(ScheduleInstance schedule) { this.schedule = schedule; }
}
