package com.torneno.suiteapi.process.framework;

import com.torneno.suiteapi.process.exceptions.SmartServiceException;

/**
 * A smart service: an activity a process node (or an expression's reaction) runs. Inputs are set
 * through its setters, named as the input parameters, before {@link #run()}; outputs are read
 * through its getters, named as the output parameters, after it.
 */
public abstract class AppianSmartService {

  /**
   * Does the activity's work.
   *
   * @throws SmartServiceException with the message to show when the work fails
   */
  public abstract void run() throws SmartServiceException;
}
