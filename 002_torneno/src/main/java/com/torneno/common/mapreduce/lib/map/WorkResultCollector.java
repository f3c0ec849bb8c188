package com.torneno.common.mapreduce.lib.map;

import commonj.work.WorkItem;
import commonj.work.WorkManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Waits, up to a timeout in milliseconds, for work items to end (status 2 rejected or 4
 * completed). {@link WorkManager#IMMEDIATE} does not wait; {@link WorkManager#INDEFINITE} waits
 * as long as it takes.
 */
class WorkResultCollector {
  /**
   * Items that are not WorkItemCommonJ do not announce their status changes, so they are looked at
   * again at least this often.
   */
  private static final long POLL_MS = 50;

  private final Collection<?> workItems;
  private final long timeoutMs;

  WorkResultCollector(Collection<?> workItems, long timeoutMs) {
    this.workItems = workItems;
    this.timeoutMs = timeoutMs;
  }

  /**
   * @return true when every item ended within the timeout
   */
  boolean waitForAll() throws InterruptedException {
    return waitFor(true).size() == workItems.size();
  }

  /**
   * @return the items that have ended, once at least one has or the timeout passed
   */
  Collection<WorkItem> waitForAny() throws InterruptedException {
    return waitFor(false);
  }

  private List<WorkItem> waitFor(boolean all) throws InterruptedException {
    long start = System.currentTimeMillis();
    long deadline = timeoutMs >= Long.MAX_VALUE - start ? Long.MAX_VALUE : start + timeoutMs;
    synchronized (WorkItemCommonJ.STATUS_LOCK) {
      while (true) {
        List<WorkItem> ended = getEnded();
        if (all ? ended.size() == workItems.size() : !ended.isEmpty() || workItems.isEmpty()) {
          return ended;
        }
        long left = deadline - System.currentTimeMillis();
        if (left <= 0) {
          return ended;
        }
        WorkItemCommonJ.STATUS_LOCK.wait(Math.min(left, POLL_MS));
      }
    }
  }

  private List<WorkItem> getEnded() {
    List<WorkItem> ended = new ArrayList<WorkItem>();
    for (Object o : workItems) {
      WorkItem workItem = (WorkItem) o;
      int status = workItem.getStatus();
      if (status == 2 || status == 4) {
        ended.add(workItem);
      }
    }
    return ended;
  }
}
