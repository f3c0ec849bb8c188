package com.torneno.common.config.persistence;

import java.util.Map;
import java.util.Set;

/**
 * ConfigService manages the querying, saving, and deleting of Config
 *
 */
public interface ConfigService {
  /**
   * Retrieves the Config specified by the provided keys Set.
   * @param namespaceQualifiedKeys The Config keys
   * @return Map of Config by key
   */
  Map<String, Config> getConfigsForProperties(Set<String> namespaceQualifiedKeys);

  /**
   * Retrieves all Config.
   * @return Map of Config by key
   */
  Map<String, Config> getConfigsForAllProperties();

  /**
   * Retrieves the Config specified by the provided key.
   * @param namespaceQualifiedKey The Config key
   */
  Config get(String namespaceQualifiedKey);

  /**
   * Counts all of the properties stored in the database.
   *
   * @return Total number of properties in the database.
   */
  long count();

  /**
   * Sets Config to default by creating or reusing the record and 'nulling' the value.
   * @param namespaceQualifiedKey The Config key
   * @return Config updated or created as default
   */
  Config setToDefault(String namespaceQualifiedKey);

  /**
   * Retrieves all known keys.
   * @return Set of Config keys
   */
  Set<String> getAllIds();

  /**
   * Creates or updates the specified Config.
   */
  Config createOrUpdate(Config cfg);

  /**
   * Deletes the Config specified by the provided key
   * @param namespaceQualifiedKey The key
   */
  void delete(String namespaceQualifiedKey);
}
