package com.torneno.suiteapi.process;

import java.io.Serializable;

/**
 * Who a node or lane is assigned to: its assignees.
 */
public class Assignment implements Serializable {

  private static final long serialVersionUID = 1L;

  private Assignee[] assignees;

  public Assignee[] getAssignees() { return assignees; }
  public void setAssignees(Assignee[] assignees) { this.assignees = assignees; }

  /**
   * One assignee: its type says what the value is (4 a username; 3, 28 and 29 an activity class
   * whose parameters give the assignees).
   */
  public static class Assignee implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long type;
    private Object value;

    public Long getType() { return type; }
    public void setType(Long type) { this.type = type; }

    public Object getValue() { return value; }
    public void setValue(Object value) { this.value = value; }
  }
}
