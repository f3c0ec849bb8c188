package com.torneno.common.mapreduce.lib.map;

import commonj.work.Work;
import commonj.work.WorkException;
import commonj.work.WorkItem;
import commonj.work.WorkListener;

import java.util.Collection;

/**
 * Runs each Work in the caller's thread, so by the time schedule returns it has finished and the
 * waits have nothing to wait for.
 */
class InternalSerialWorkManager implements AppianWorkManager {
  @Override
  public WorkItem schedule(Work work) throws WorkException, IllegalArgumentException {
    return schedule(work, null);
  }

  public WorkItem schedule(final Work work, WorkListener wl) throws WorkException, IllegalArgumentException {
    if (null == work) {
      throw new IllegalArgumentException("work parameter cannot be null");
    }
    // Run the work in the calling thread; runtime exceptions are rethrown as a WorkException.
    try {
      work.run();
    } catch (RuntimeException rte) {
      throw new WorkException(rte);
    }
    // return the work in this work item - its the only way to get the work back
    return new WorkItem() {
      // All these items compare equal.
      public int compareTo(Object o) {
        return 0;
      }
      // status 4 = completed
      public int getStatus() {
        return 4;
      }
      @Override
      public Work getResult() throws WorkException {
        return work;
      }
    };

  }

  @Override
  public boolean waitForAll(Collection workItems, long timeoutMs) throws InterruptedException,  IllegalArgumentException {
    if (null==workItems) {
      throw new IllegalArgumentException("workItems parameter cannot be null");
    }
    // return true - everything is synch anyway.
    return true;
  }

  /**
   * Returns the given collection itself, empty or not.
   */
  public Collection waitForAny(Collection workItems, long timeoutMs) throws InterruptedException,  IllegalArgumentException {
    if (null == workItems) {
      throw new IllegalArgumentException("workItems parameter cannot be null");
    }
    // all work items have already completed.
    return workItems;
  }

}
