package com.torneno.process.runtime.framework;

import com.torneno.suiteapi.process.ActivityReturnVariable;

/**
 * Runs one activity (smart service) with its inputs and gives its outputs.
 */
public interface ActivityExecutor {

  /**
   * Checks that the activity can run with its inputs.
   *
   * @return the message saying why it cannot, or null when it can
   */
  String validate() throws Exception;

  /**
   * Runs the activity.
   *
   * @return the outputs, filled with the values the activity produced
   */
  ActivityReturnVariable[] execute() throws Exception;
}
