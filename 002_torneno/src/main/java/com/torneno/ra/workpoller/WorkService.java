package com.torneno.ra.workpoller;

/**
 * The work queue of one engine server.
 */
public interface WorkService extends WorkServiceInterface {
  /**
   * Takes at most max items off the queue.
   */
  InitWork acceptWork(int max);

  /**
   * Hands a done item, with its response, back to the engine.
   *
   * @throws InvalidWorkItemException when the item was not taken from this queue
   * @throws InvalidTokenException when the item was already completed
   */
  void completeWork(WorkItem workItem) throws InvalidWorkItemException, InvalidTokenException;
}
