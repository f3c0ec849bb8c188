package com.torneno.core;

import com.torneno.common.config.AbstractConfiguration;

/**
 * Holds the process settings shared by the server's process services, read under the
 * "conf.process.common" name. Each getter reads its property on every call and falls back to the
 * matching default.
 */
public class ServerProcessCommonConfiguration extends AbstractConfiguration {

  public ServerProcessCommonConfiguration() {
    super("conf.process.common");
  }

  private static final String MAX_NODE_INSTANCES = "MAX_NODE_INSTANCES";
  /**
   * No limit of its own: the validators keep their built-in caps.
   */
  public static final int MAX_NODE_INSTANCES_DEFAULT = Integer.MAX_VALUE;

  /**
   * The most instances one node of a process may spawn.
   */
  public int getMaxNodeInstances() {
    return getInt(MAX_NODE_INSTANCES, MAX_NODE_INSTANCES_DEFAULT);
  }
}
