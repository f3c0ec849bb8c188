package com.torneno.suite.cfg;

import java.util.List;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.StandardMBean;

/**
 * The server's configuration seen as a whole: the configurations handed out by
 * {@link ConfigurationFactory}, made visible to management tools over JMX.
 */
public final class CompositeConfiguration {
  static final String OBJECT_NAME = "com.torneno.suite.cfg:type=CompositeConfiguration";

  /**
   * What management tools read of the configuration.
   */
  public interface CompositeConfigurationMBean {
    /**
     * The class names of the configurations created so far.
     */
    String[] getConfigurationNames();
  }

  private CompositeConfiguration() {
  }

  /**
   * Registers the configuration in the first MBeanServer of this JVM, once.
   *
   * @return false when the JVM holds no MBeanServer
   */
  public static synchronized boolean registerJMX() throws Exception {
    List<MBeanServer> servers = MBeanServerFactory.findMBeanServer(null);
    if (servers.isEmpty()) {
      return false;
    }
    MBeanServer server = servers.get(0);
    ObjectName name = new ObjectName(OBJECT_NAME);
    if (!server.isRegistered(name)) {
      server.registerMBean(new StandardMBean(new CompositeConfigurationMBean() {
        @Override
        public String[] getConfigurationNames() {
          return ConfigurationFactory.getConfigurationNames();
        }
      }, CompositeConfigurationMBean.class), name);
    }
    return true;
  }
}
