package com.torneno.core.expr.portable.environment;

import com.torneno.core.configuration.PortableReactConfiguration;

/**
 * Interface to return react configuration.
 */
public interface ReactConfigurationProvider {
  
  /**
   * Provides access to the react configuration
   *
   * @return the react configuration
   */
  public PortableReactConfiguration getReactConfiguration();
}
