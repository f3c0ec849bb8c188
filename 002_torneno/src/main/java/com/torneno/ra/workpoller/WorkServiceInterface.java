package com.torneno.ra.workpoller;

/**
 * The work queue of an engine server: the work the engine hands to the application server to do,
 * and the completion of that work.
 */
public interface WorkServiceInterface {
  /**
   * The engine servers that queue work.
   */
  enum ServerNames {
    ProcessDesign,
    Collaboration
  }
}
