package com.torneno.common.initialize;

import com.torneno.common.config.ConfigObject;
import com.torneno.core.timer.AppianTimerSystem;

import org.apache.log4j.Logger;

/**
 * Initializes the timer system during configuration preparation.
 */
public class InitializeTimer extends ConfigObject {
  private static final Logger LOG = Logger.getLogger(InitializeTimer.class);

  /**
   * Starts the timer system while configuration is prepared, and any failure propagates out of
   * prepare.
   */
  @Override
  public void prepare() throws Exception {
    AppianTimerSystem.initialize();
  }

  /**
   * Stops the timers of the timer system when the configuration objects shut down.
   */
  @Override
  protected void shutdown() throws Exception {
    AppianTimerSystem.shutdown();
    super.shutdown();
  }
}
