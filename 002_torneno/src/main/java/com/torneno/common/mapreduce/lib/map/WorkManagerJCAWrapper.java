/*
 * Adapts an application server's JCA WorkManager to the CommonJ WorkManager interface. Each
 * scheduled Work is wrapped in a JcaWorkItem. Its JCA work runs the CommonJ work, and its listener
 * turns JCA events into WorkItemCommonJ status codes. Each status change notifies the shared
 * status lock. waitForAll, waitForAny and a JcaWorkItem's getResult all block through
 * WorkResultCollector, which waits on that lock until the items reach status 2 or 4.
 */
package com.torneno.common.mapreduce.lib.map;

import commonj.work.Work;
import commonj.work.WorkException;
import commonj.work.WorkItem;
import commonj.work.WorkListener;
import commonj.work.WorkRejectedException;

import java.util.Collection;
import java.util.Collections;

import javax.resource.spi.work.WorkAdapter;
import javax.resource.spi.work.WorkEvent;

/**
 * Offers a Java EE Connector (JCA) WorkManager of the application server as a CommonJ
 * WorkManager.
 */
class WorkManagerJCAWrapper implements commonj.work.WorkManager {
  private final javax.resource.spi.work.WorkManager jcaWorkManager;

  WorkManagerJCAWrapper(javax.resource.spi.work.WorkManager jcaWorkManager) {
    this.jcaWorkManager = jcaWorkManager;
  }

  @Override
  public WorkItem schedule(Work work) throws WorkException, IllegalArgumentException {
    return schedule(work, null);
  }

  @Override
  public WorkItem schedule(Work work, WorkListener wl) throws WorkException, IllegalArgumentException {
    if (null == work) {
      throw new IllegalArgumentException("work parameter cannot be null");
    }
    JcaWorkItem workItem = new JcaWorkItem(work);
    try {
      // INDEFINITE lets the JCA manager wait as long as it needs before starting the work, and no
      // execution context is passed. The call returns once the work is accepted, not once it has
      // run.
      jcaWorkManager.scheduleWork(workItem.jcaWork, javax.resource.spi.work.WorkManager.INDEFINITE, null, workItem.jcaListener);
    } catch (javax.resource.spi.work.WorkException e) {
      // A scheduling failure from the JCA side is rethrown wrapped in the CommonJ exception type,
      // so callers only deal with commonj.work.WorkException.
      throw new WorkException(e);
    }
    return workItem;
  }

  @Override
  public boolean waitForAll(Collection workItems, long timeout) throws InterruptedException, IllegalArgumentException {
    if (null == workItems) {
      throw new IllegalArgumentException("workItems parameter cannot be null");
    }
    // Returns false if the timeout passes before every item has been rejected or completed.
    return new WorkResultCollector(workItems, timeout).waitForAll();
  }

  @Override
  public Collection waitForAny(Collection workItems, long timeout) throws InterruptedException, IllegalArgumentException {
    if (null == workItems) {
      throw new IllegalArgumentException("workItems parameter cannot be null");
    }
    return new WorkResultCollector(workItems, timeout).waitForAny();
  }

  /**
   * Follows the JCA work's events: its status, and the failure if the work threw.
   */
  private static class JcaWorkItem extends WorkItemCommonJ {
    /**
     * Volatile because the listener writes it on the work manager's threads while getResult reads
     * it on the caller's thread.
     */
    private volatile Throwable failure;

    private final javax.resource.spi.work.Work jcaWork = new javax.resource.spi.work.Work() {
      @Override
      public void run() {
        work.run();
      }

      @Override
      public void release() {
      }
    };

    private final WorkAdapter jcaListener = new WorkAdapter() {
      @Override
      public void workStarted(WorkEvent e) {
        // The codes 3, 2 and 4 follow the status values documented on WorkItemCommonJ.
        setStatus(3);
      }

      @Override
      public void workRejected(WorkEvent e) {
        failure = e.getException();
        setStatus(2);
      }

      @Override
      public void workCompleted(WorkEvent e) {
        // On a normal completion the event carries no exception, so failure stays null and
        // getResult returns the work.
        failure = e.getException();
        setStatus(4);
      }
    };

    JcaWorkItem(Work work) {
      super(work);
    }

    /**
     * Blocks until the work ends.
     */
    @Override
    public Work getResult() throws WorkException {
      try {
        // Blocks with no timeout until this item is rejected or completed. An interrupt while
        // waiting becomes a WorkException.
        new WorkResultCollector(Collections.singleton(this), commonj.work.WorkManager.INDEFINITE).waitForAll();
      } catch (InterruptedException e) {
        throw new WorkException(e);
      }
      // Rejection is checked first, so a rejected work always raises WorkRejectedException even
      // when its event also recorded an exception.
      if (getStatus() == 2) {
        throw new WorkRejectedException();
      }
      if (failure != null) {
        throw new WorkException(failure);
      }
      return work;
    }
  }
}
