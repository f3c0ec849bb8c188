package com.torneno.common.mapreduce.lib.map;

import commonj.work.Work;
import commonj.work.WorkException;
import commonj.work.WorkItem;

/**
 * The handle of a scheduled Work. Status values: 1 accepted, 2 rejected, 3 started, 4 completed.
 * Status changes are announced on {@link #STATUS_LOCK} so that waiting collectors wake up.
 */
class WorkItemCommonJ implements WorkItem {
  static final Object STATUS_LOCK = new Object();

  final Work work;
  private volatile int status = 1;

  WorkItemCommonJ(Work work) {
    this.work = work;
  }

  @Override
  public Work getResult() throws WorkException {
    return work;
  }

  @Override
  public int getStatus() {
    return status;
  }

  void setStatus(int status) {
    synchronized (STATUS_LOCK) {
      this.status = status;
      STATUS_LOCK.notifyAll();
    }
  }

  /**
   * Work items have no order among themselves.
   */
  @Override
  public int compareTo(Object o) {
    return 0;
  }
}
