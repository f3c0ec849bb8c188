package com.torneno.suiteapi.process.events;

import java.io.Serializable;

/**
 * An event of a node, of a type (a rule, a message or a timer).
 */
public class Event implements Serializable {

  private static final long serialVersionUID = 1L;

  public static final Long RULE_EVENT_TRIGGER = Long.valueOf(0L);
  public static final Long MESSAGE_EVENT_TRIGGER = Long.valueOf(1L);
  public static final Long TIMER_EVENT_TRIGGER = Long.valueOf(2L);

  private Long type;

  public Long getType() { return type; }
  public void setType(Long type) { this.type = type; }
}
