package com.torneno.common;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * The items of a BatchedProcessor: those waiting, and the number taken for processing and not yet
 * processed. Both count against the maximum size.
 */
class BatchedProcessorQueue<T> {
  private final int maxSize;
  private final LinkedList<T> accumulated = new LinkedList<T>();
  private int processing;

  BatchedProcessorQueue(int maxSize) {
    this.maxSize = maxSize;
  }

  /**
   * Adds the items at the end, all or none: none when they would take the queue over its maximum
   * size.
   */
  synchronized boolean add(List<T> items) {
    if (totalSize() + items.size() > maxSize) {
      return false;
    }
    accumulated.addAll(items);
    return true;
  }

  /**
   * Takes at most max items from the front for processing.
   */
  synchronized List<T> removeForProcessing(int max) {
    List<T> taken = new ArrayList<T>(Math.min(max, accumulated.size()));
    while (taken.size() < max && !accumulated.isEmpty()) {
      taken.add(accumulated.removeFirst());
    }
    processing += taken.size();
    return taken;
  }

  /**
   * Records that that many of the items taken for processing are done.
   */
  synchronized void notifyProcessed(int count) {
    processing -= count;
  }

  synchronized int accumulatedSize() {
    return accumulated.size();
  }

  synchronized int totalSize() {
    return accumulated.size() + processing;
  }

  @Override
  public synchronized String toString() {
    return "[waiting=" + accumulated.size() + ", processing=" + processing + ", max=" + maxSize + "]";
  }
}
