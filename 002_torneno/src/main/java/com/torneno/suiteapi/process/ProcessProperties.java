package com.torneno.suiteapi.process;

import java.io.Serializable;

/**
 * What an activity knows of the process it runs in: its id and the user who started it.
 */
public class ProcessProperties implements Serializable {

  private static final long serialVersionUID = 1L;

  private Long id;
  private String name;
  private String initiator;

  public Long getId() { return id; }
  public void setId(Long id) { this.id = id; }

  public String getName() { return name; }
  public void setName(String name) { this.name = name; }

  public String getInitiator() { return initiator; }
  public void setInitiator(String initiator) { this.initiator = initiator; }
}
