/*
 * Adapts the Config service to the Commons Configuration API, so property reads, writes and
 * removals become lookups and saves of Config records. Blank keys are rejected with
 * IllegalArgumentException before reaching the service. A record flagged as default still counts
 * for containsKey, isEmpty and getKeys but reads back as null from getProperty.
 */
package com.torneno.common.config.persistence;

import com.torneno.common.config.ReadWriteConfiguration;
import com.google.common.base.Preconditions;

import java.util.Iterator;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.configuration.AbstractConfiguration;
import org.apache.commons.lang.StringUtils;

public class ReadWriteConfigurationDaoImpl extends AbstractConfiguration implements ReadWriteConfiguration {

  private final ConfigService configService;

  public ReadWriteConfigurationDaoImpl(ConfigService configService) {
    this.configService = Objects.requireNonNull(configService);
  }

  private void checkKeyArgument(String key) {
    Preconditions.checkArgument(!StringUtils.isBlank(key), "The property key must be non-blank.");
  }

  private Config getConfig(String key) {
    checkKeyArgument(key);
    return configService.get(key);
  }

  @Override
  public boolean isEmpty() {
    return configService.count() == 0;
  }

  @Override
  public Config setToDefault(String key) {
    return configService.setToDefault(key);
  }

  @Override
  public boolean containsKey(String key) {
    Config cfg = getConfig(key);
    return cfg != null;
  }

  @Override
  public Object getProperty(String key) {
    checkKeyArgument(key);
    Config cfg = getConfig(key);
    // Example: a record with isDefault true and value "5" returns null here, while containsKey on
    // the same key returns true.
    return cfg != null && !cfg.getIsDefault() ? cfg.getValue() : null;
  }

  @Override
  public Iterator getKeys() {
    Set<String> keys = configService.getAllIds();
    return keys.iterator();
  }

  @Override
  public void addProperty(String key, Object value) {
    // Null bypasses the superclass path so it reaches addPropertyDirect unchanged, wrapped in the
    // same before (true) and after (false) add events.
    if (value != null) {
      super.addProperty(key, value);
    } else {
      fireEvent(EVENT_ADD_PROPERTY, key, value, true);
      addPropertyDirect(key, value);
      fireEvent(EVENT_ADD_PROPERTY, key, value, false);
    }
  }

  protected void addPropertyDirect(String key, Object value) {
    checkKeyArgument(key);
    // Values are stored in their toString form; null stays null.
    String valueStr = value == null ? null : value.toString();
    Config cfg = new Config(key, valueStr);
    configService.createOrUpdate(cfg);
  }

  @Override
  public void deleteProperty(String key) {
    checkKeyArgument(key);
    configService.delete(key);
  }

  protected void clearPropertyDirect(String key) {
    // Clearing keeps the record and marks it default with a null value rather than deleting it.
    configService.setToDefault(key);
  }
}
