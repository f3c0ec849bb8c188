/*
 * Exposes one resource bundle's slice of the read-write configuration as a writable, uncached
 * source. loadCustomConfigurations wraps the read-write store in a subset keyed by the bundle name
 * and adds it to the composite. The setter, clear and lookup methods then act on that subset. With
 * bundle name "foo", setProperty("bar", v) writes key "foo.bar" in the underlying store.
 */
package com.torneno.common.config;

import org.apache.commons.configuration.CompositeConfiguration;
import org.apache.commons.configuration.SubsetConfiguration;

/**
 * Superclass for configuration implementations backed by the read-write (database) configuration.
 *
 * It does the following:
 *  <ul>
 *    <li>loads configuration from the read-write configuration, scoped to the resource bundle name</li>
 *    <li>disables caching of the configuration values</li>
 *  </ul>
 */
public abstract class AbstractRdbmsConfiguration extends AbstractConfiguration {

  /**
   * Null until loadCustomConfigurations runs, and setProperty, clearProperty, isConfigured and
   * setDisableListDelimiter all dereference it.
   */
  protected SubsetConfiguration rdbmsConfiguration;
  private ReadWriteConfiguration rwConfig;

  protected AbstractRdbmsConfiguration(final String resourceBundleName) {
    super(resourceBundleName);
  }

  protected AbstractRdbmsConfiguration(final String resourceBundleName, final boolean reloadable) {
    super(resourceBundleName, reloadable);
  }

  protected AbstractRdbmsConfiguration(final String resourceBundleName, final ReadWriteConfiguration readWriteConfiguration) {
    // Assigned before init, so a later call to loadCustomConfigurations uses this store instead of
    // looking one up.
    this.rwConfig = readWriteConfiguration;
    init(resourceBundleName);
  }

  protected AbstractRdbmsConfiguration(final String resourceBundleName, final boolean reloadable,
      final ReadWriteConfiguration readWriteConfiguration) {
    this.rwConfig = readWriteConfiguration;
    init(resourceBundleName, reloadable);
  }

  @Override
  protected void loadCustomConfigurations(final String resourceBundleName, final CompositeConfiguration config) {
    // A null field, as left by the two constructors that only call super, falls back to the
    // ReadWriteConfiguration bean from the application context.
    rwConfig = rwConfig == null ? ApplicationContextHolder.getBean(ReadWriteConfiguration.class) : rwConfig;
    SubsetConfiguration subsetRwConfig = new SubsetConfiguration(rwConfig, resourceBundleName, ".");
    config.addConfiguration(subsetRwConfig);
    rdbmsConfiguration = subsetRwConfig;
  }

  public void setProperty(final String key, final Object value) {
    rdbmsConfiguration.setProperty(key, value);
    // Each write here, and each clear below, is followed by onReload.
    onReload();
  }

  public void clearProperty(final String key) {
    rdbmsConfiguration.clearProperty(key);
    onReload();
  }

  public boolean isConfigured(final String key) {
    return rdbmsConfiguration.containsKey(key);
  }

  public void setDisableListDelimiter(boolean disableListDelimiter) {
    // With parsing disabled, a value such as "a,b" is stored as one string instead of being split
    // into a list.
    rdbmsConfiguration.setDelimiterParsingDisabled(disableListDelimiter);
  }

  @Override
  protected boolean cacheConfigurationValues() {
    return false;
  }
}
