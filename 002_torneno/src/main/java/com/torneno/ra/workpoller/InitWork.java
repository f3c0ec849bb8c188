package com.torneno.ra.workpoller;

/**
 * The work items taken off a queue at once, and how many items run asynchronously meanwhile.
 */
public class InitWork {
  private final WorkItem[] workItems;
  private final int asynchronousActive;

  public InitWork(WorkItem[] workItems, int asynchronousActive) {
    this.workItems = workItems;
    this.asynchronousActive = asynchronousActive;
  }

  public WorkItem[] getWorkItems() {
    return workItems;
  }

  public int getAsynchronousActive() {
    return asynchronousActive;
  }
}
