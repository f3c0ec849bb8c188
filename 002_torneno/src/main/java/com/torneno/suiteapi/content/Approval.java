package com.torneno.suiteapi.content;

/**
 * The outcome of a change to content: the ids of the content objects it made or changed.
 */
public class Approval {
  private final Long[] id;

  public Approval(Long[] id) {
    this.id = id;
  }

  public Long[] getId() {
    return id;
  }
}
