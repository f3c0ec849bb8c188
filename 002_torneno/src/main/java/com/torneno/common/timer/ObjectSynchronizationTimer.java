/*
 * Periodic timer that synchronizes objects through an ObjectSynchronizer, labelling each run
 * "Timer". The configured millisecond value serves as both the initial delay and the interval.
 */
package com.torneno.common.timer;

import com.torneno.common.ObjectSynchronizer;
import com.torneno.core.CoreConfiguration;
import com.torneno.core.timer.AppianTimer;
import com.torneno.suite.cfg.ConfigurationFactory;

public class ObjectSynchronizationTimer extends AppianTimer {

  private static final CoreConfiguration config = ConfigurationFactory.getConfiguration(CoreConfiguration.class);
  private static final int TIMER_VERSION = 1;
  private static final String TIMER_ID = "ObjectSynchronizationTimer";

  private final ObjectSynchronizer objectSynchronizer = new ObjectSynchronizer();

  public ObjectSynchronizationTimer() {
    super(TIMER_ID, TIMER_VERSION, config.getObjectSynchronizationTimerMs(), config.getObjectSynchronizationTimerMs());
  }

  @Override
  public void timeout() throws Exception {
    // The count is read from configuration on each timeout call, whereas the delay values were
    // fixed at construction.
    objectSynchronizer.synchronize("Timer", config.getObjectSynchronizationCount());
  }
}
