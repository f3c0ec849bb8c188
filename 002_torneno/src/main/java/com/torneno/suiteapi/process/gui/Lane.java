package com.torneno.suiteapi.process.gui;

import com.torneno.suiteapi.common.LocaleString;
import com.torneno.suiteapi.process.Assignment;

import java.io.Serializable;

/**
 * A lane of a process model's diagram. A lane that does the assignment (is lane assignment)
 * assigns its nodes to its own assignees, when attended (unattended 0).
 */
public class Lane implements Serializable {

  private static final long serialVersionUID = 1L;

  private LocaleString label;
  private Boolean isLaneAssignment;
  private Long unattended;
  private Assignment assign;

  public LocaleString getLabel() { return label; }
  public void setLabel(LocaleString label) { this.label = label; }

  public Boolean getIsLaneAssignment() { return isLaneAssignment; }
  public void setIsLaneAssignment(Boolean isLaneAssignment) { this.isLaneAssignment = isLaneAssignment; }

  public Long getUnattended() { return unattended; }
  public void setUnattended(Long unattended) { this.unattended = unattended; }

  public Assignment getAssign() { return assign; }
  public void setAssign(Assignment assign) { this.assign = assign; }
}
