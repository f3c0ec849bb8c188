package com.torneno.suiteapi.process;

import java.io.Serializable;

/**
 * A flow between two nodes of a process model, from its start node to its end node, both named by
 * their gui ids.
 */
public class Connection implements Serializable {

  private static final long serialVersionUID = 1L;

  private Long startNodeGuiId;
  private Long endNodeGuiId;

  public Long getStartNodeGuiId() { return startNodeGuiId; }
  public void setStartNodeGuiId(Long startNodeGuiId) { this.startNodeGuiId = startNodeGuiId; }

  public Long getEndNodeGuiId() { return endNodeGuiId; }
  public void setEndNodeGuiId(Long endNodeGuiId) { this.endNodeGuiId = endNodeGuiId; }
}
