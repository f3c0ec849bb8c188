/*
 * An empty interface that nests its own empty implementation, StaticConfigurationProviderImpl.
 */
package com.torneno.suite;

public interface StaticConfigurationProvider {

  class StaticConfigurationProviderImpl implements StaticConfigurationProvider {
  }
}
