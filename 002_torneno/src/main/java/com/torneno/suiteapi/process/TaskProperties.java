package com.torneno.suiteapi.process;

import java.io.Serializable;

/**
 * What an activity knows of the task it runs as: its id and name.
 */
public class TaskProperties implements Serializable {

  private static final long serialVersionUID = 1L;

  private Long id;
  private String name;

  public Long getId() { return id; }
  public void setId(Long id) { this.id = id; }

  public String getName() { return name; }
  public void setName(String name) { this.name = name; }
}
