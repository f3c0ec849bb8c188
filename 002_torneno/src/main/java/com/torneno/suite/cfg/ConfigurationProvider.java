/*
 * Empty interface whose only member is the empty nested class ConfigurationProviderImpl.
 */
package com.torneno.suite.cfg;

public interface ConfigurationProvider {

  class ConfigurationProviderImpl implements ConfigurationProvider {
  }
}
