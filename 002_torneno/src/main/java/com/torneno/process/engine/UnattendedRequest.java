package com.torneno.process.engine;

/**
 * Work an engine asks the application server to run for it, with no user waiting.
 */
public interface UnattendedRequest {
  /**
   * Runs the work and gives the response the engine continues with.
   */
  ContinuationResponse execute();
}
