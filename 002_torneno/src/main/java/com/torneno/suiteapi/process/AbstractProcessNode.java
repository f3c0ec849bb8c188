/*
 * Holds the design of one process node as a serializable bean for subclasses to extend. It carries
 * the activity the node runs, the connections out of it, its exception flow, triggers, producers,
 * lane, assignment, deadline and other settings. Every accessor reads or writes one field with no
 * checks, and array getters return the stored array itself, so writes through them change the
 * node. Only connections has a starting value; every other reference field is null and every flag
 * false until set.
 */
package com.torneno.suiteapi.process;

import com.torneno.suiteapi.common.LocaleString;
import com.torneno.suiteapi.common.Security;
import com.torneno.suiteapi.process.events.EventProducer;
import com.torneno.suiteapi.process.events.EventTrigger;

import java.io.Serializable;

/**
 * A node of a process: its gui id and names, the activity it runs and how, its flows out, its
 * lane, assignment, deadline, events and attachments.
 */
public abstract class AbstractProcessNode implements Serializable {

  /**
   * Fixed at 1; a field change that breaks reading old serialized forms needs this raised.
   */
  private static final long serialVersionUID = 1L;

  private Long guiId;
  private LocaleString friendlyName;
  private LocaleString display;
  /**
   * ActivityClass carries its own FormConfigMap, separate from the one AbstractProcessModel holds.
   */
  private ActivityClass activityClass;
  /**
   * Starts as an empty array so a node with no flows out iterates nothing instead of hitting null.
   * setConnections(null) undoes this, so pass an empty array for none.
   */
  private Connection[] connections = new Connection[0];
  /**
   * A single flow, kept apart from the connections array, with its own triggers in
   * exceptionFlowTriggers.
   */
  private Connection exceptionFlow;
  private EventTrigger[] exceptionFlowTriggers;
  private EventTrigger[] preTriggers;
  private EventProducer[] eventProducers;
  /**
   * A Long, not a Lane; AbstractProcessModel keeps the Lane objects in its lanes array.
   */
  private Long lane;
  /**
   * Stored apart from assign; no accessor here makes one depend on the other.
   */
  private boolean overrideLaneAssignment;
  private Assignment assign;
  private Deadline deadline;
  private MultipleInstance multipleInstance;
  private Priority priority;
  /**
   * Null, not empty, until set, unlike connections.
   */
  private Note[] notes;
  private Attachment[] attachments;
  private Security defaultNodeInstanceSecurity;
  /**
   * Three flags, all false until set and read through is-prefixed getters.
   */
  private boolean allowsBack;
  private boolean onCompleteKeepFormData;
  private boolean lingering;

  public Long getGuiId() { return guiId; }
  public void setGuiId(Long guiId) { this.guiId = guiId; }

  public LocaleString getFriendlyName() { return friendlyName; }
  public void setFriendlyName(LocaleString friendlyName) { this.friendlyName = friendlyName; }

  public LocaleString getDisplay() { return display; }
  public void setDisplay(LocaleString display) { this.display = display; }

  public ActivityClass getActivityClass() { return activityClass; }
  public void setActivityClass(ActivityClass activityClass) { this.activityClass = activityClass; }

  public Connection[] getConnections() { return connections; }
  public void setConnections(Connection[] connections) { this.connections = connections; }

  public Connection getExceptionFlow() { return exceptionFlow; }
  public void setExceptionFlow(Connection exceptionFlow) { this.exceptionFlow = exceptionFlow; }

  public EventTrigger[] getExceptionFlowTriggers() { return exceptionFlowTriggers; }
  public void setExceptionFlowTriggers(EventTrigger[] exceptionFlowTriggers) { this.exceptionFlowTriggers = exceptionFlowTriggers; }

  public EventTrigger[] getPreTriggers() { return preTriggers; }
  public void setPreTriggers(EventTrigger[] preTriggers) { this.preTriggers = preTriggers; }

  public EventProducer[] getEventProducers() { return eventProducers; }
  public void setEventProducers(EventProducer[] eventProducers) { this.eventProducers = eventProducers; }

  public Long getLane() { return lane; }
  public void setLane(Long lane) { this.lane = lane; }

  public boolean isOverrideLaneAssignment() { return overrideLaneAssignment; }
  public void setOverrideLaneAssignment(boolean overrideLaneAssignment) { this.overrideLaneAssignment = overrideLaneAssignment; }

  public Assignment getAssign() { return assign; }
  public void setAssign(Assignment assign) { this.assign = assign; }

  public Deadline getDeadline() { return deadline; }
  public void setDeadline(Deadline deadline) { this.deadline = deadline; }

  public MultipleInstance getMultipleInstance() { return multipleInstance; }
  public void setMultipleInstance(MultipleInstance multipleInstance) { this.multipleInstance = multipleInstance; }

  public Priority getPriority() { return priority; }
  public void setPriority(Priority priority) { this.priority = priority; }

  public Note[] getNotes() { return notes; }
  public void setNotes(Note[] notes) { this.notes = notes; }

  public Attachment[] getAttachments() { return attachments; }
  public void setAttachments(Attachment[] attachments) { this.attachments = attachments; }

  public Security getDefaultNodeInstanceSecurity() { return defaultNodeInstanceSecurity; }
  public void setDefaultNodeInstanceSecurity(Security defaultNodeInstanceSecurity) { this.defaultNodeInstanceSecurity = defaultNodeInstanceSecurity; }

  public boolean isAllowsBack() { return allowsBack; }
  public void setAllowsBack(boolean allowsBack) { this.allowsBack = allowsBack; }

  public boolean isOnCompleteKeepFormData() { return onCompleteKeepFormData; }
  public void setOnCompleteKeepFormData(boolean onCompleteKeepFormData) { this.onCompleteKeepFormData = onCompleteKeepFormData; }

  public boolean isLingering() { return lingering; }
  public void setLingering(boolean lingering) { this.lingering = lingering; }
}
