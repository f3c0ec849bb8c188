/*
 * An interface that declares no methods; PluginConfigurationServiceImpl implements it.
 */
package com.torneno.plugins.cfg;

public interface PluginConfigurationService {
}
