package com.torneno.ra.workpoller;

/**
 * Takes work off the queue of one engine server, with an access key that names the taker.
 */
public class WorkPoller {
  private final WorkServiceInterface.ServerNames engine;
  private final String accessKey;

  public WorkPoller(WorkServiceInterface.ServerNames engine, String accessKey) {
    this.engine = engine;
    this.accessKey = accessKey;
  }

  /**
   * Takes at most max items off the engine's queue.
   */
  public InitWork acceptWorkBulkInit(int max) {
    return WorkServiceImpl.getService(engine).acceptWork(max);
  }

  public String getAccessKey() {
    return accessKey;
  }
}
