/*
 * Config object whose prepare step tries to register JMX through CompositeConfiguration. It logs
 * at info when no MBean server is available and logs any exception at error instead of propagating
 * it, so startup continues.
 */
package com.torneno.common.initialize;

import com.torneno.common.config.ConfigObject;
import com.torneno.suite.cfg.CompositeConfiguration;

import org.apache.log4j.Logger;

public class InitializeJMX extends ConfigObject {
  private final static Logger LOG = Logger.getLogger(InitializeJMX.class);

  public InitializeJMX() {
    super();
  }

  @Override
  public void prepare() throws Exception {
    try {
      if (!CompositeConfiguration.registerJMX())
        LOG.info("Could not initialize JMX due to no JMX MBeanServer available to register");
    } catch(Exception e) {
      LOG.error("Could not initialize JMX", e);
    }
  }
}
