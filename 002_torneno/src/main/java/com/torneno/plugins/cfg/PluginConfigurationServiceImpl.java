/*
 * Implements PluginConfigurationService by keeping the TypeService passed to its constructor, with
 * no methods.
 */
package com.torneno.plugins.cfg;

import com.torneno.suiteapi.type.TypeService;

public class PluginConfigurationServiceImpl implements PluginConfigurationService {
  private final TypeService typeService;

  public PluginConfigurationServiceImpl(TypeService typeService) {
    this.typeService = typeService;
  }
}
