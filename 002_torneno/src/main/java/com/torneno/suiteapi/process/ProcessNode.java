package com.torneno.suiteapi.process;

/**
 * A node of a process model, with its escalations and start schedule.
 */
public class ProcessNode extends AbstractProcessNode {

  private static final long serialVersionUID = 1L;

  private Escalation[] escalations;
  private Schedule schedule;

  public Escalation[] getEscalations() { return escalations; }
  public void setEscalations(Escalation[] escalations) { this.escalations = escalations; }

  public Schedule getSchedule() { return schedule; }
  public void setSchedule(Schedule schedule) { this.schedule = schedule; }
}
