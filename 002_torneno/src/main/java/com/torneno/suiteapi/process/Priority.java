package com.torneno.suiteapi.process;

import java.io.Serializable;

/**
 * The priority of a node, by its id.
 */
public class Priority implements Serializable {

  private static final long serialVersionUID = 1L;

  private Long id;

  public Long getId() { return id; }
  public void setId(Long id) { this.id = id; }
}
