package com.torneno.ra.workpoller;

import com.torneno.process.engine.ContinuationResponse;
import com.torneno.process.engine.UnattendedRequest;

/**
 * A piece of work an engine server queued: the request to run and, once run, its response.
 */
public class WorkItem {
  private final WorkServiceInterface.ServerNames serverName;
  private UnattendedRequest request;
  private ContinuationResponse response;

  public WorkItem(WorkServiceInterface.ServerNames serverName, UnattendedRequest request) {
    this.serverName = serverName;
    this.request = request;
  }

  /**
   * The engine server that queued the work.
   */
  public WorkServiceInterface.ServerNames retrieveServerName() {
    return serverName;
  }

  public UnattendedRequest getRequest() {
    return request;
  }

  public void setRequest(UnattendedRequest request) {
    this.request = request;
  }

  public ContinuationResponse getResponse() {
    return response;
  }

  public void setResponse(ContinuationResponse response) {
    this.response = response;
  }
}
