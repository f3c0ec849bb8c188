package com.torneno.suiteapi.process;

import com.torneno.suiteapi.process.events.EventProducer;
import com.torneno.suiteapi.process.events.EventTrigger;

import java.io.Serializable;

/**
 * An escalation of a node: its type says what it does (0 reassign, 1 notify, 2 change the
 * priority, 3 only raise an event), through its activity class, when its event trigger fires.
 */
public abstract class AbstractEscalation implements Serializable {

  private static final long serialVersionUID = 1L;

  private Long type;
  private ActivityClass activityClass;
  private EventTrigger eventTrigger;
  private EventProducer eventProducer;

  public Long getType() { return type; }
  public void setType(Long type) { this.type = type; }

  public ActivityClass getActivityClass() { return activityClass; }
  public void setActivityClass(ActivityClass activityClass) { this.activityClass = activityClass; }

  public EventTrigger getEventTrigger() { return eventTrigger; }
  public void setEventTrigger(EventTrigger eventTrigger) { this.eventTrigger = eventTrigger; }

  public EventProducer getEventProducer() { return eventProducer; }
  public void setEventProducer(EventProducer eventProducer) { this.eventProducer = eventProducer; }
}
