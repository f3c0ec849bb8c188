package com.torneno.suiteapi.process;

import java.io.Serializable;

/**
 * What an activity knows of the process model it runs in: its id and the user who designed it.
 */
public class ProcessModelProperties implements Serializable {

  private static final long serialVersionUID = 1L;

  private Long id;
  private String name;
  private String designer;

  public Long getId() { return id; }
  public void setId(Long id) { this.id = id; }

  public String getName() { return name; }
  public void setName(String name) { this.name = name; }

  public String getDesigner() { return designer; }
  public void setDesigner(String designer) { this.designer = designer; }
}
