/*
 * Transactional facade over a ConfigDao: each method runs in a transaction and forwards to the
 * DAO, and the bulk lookup turns the DAO's result into a map keyed by Config key. setToDefault is
 * built from get followed by createOrUpdate, so a default record goes through the same save path,
 * including the primary-data-source user requirement.
 */
package com.torneno.common.config.persistence;

import com.torneno.security.user.service.EnsureCurrentUserIsInPrimaryDataSourceAspect;

import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.transaction.Transactional;

public class ConfigServiceImpl implements ConfigService {

  private final ConfigDao configDao;

  public ConfigServiceImpl(ConfigDao configDao) {
    this.configDao = configDao;
  }

  @Override
  @Transactional
  public Map<String, Config> getConfigsForProperties(Set<String> namespaceQualifiedKeys) {
    // Collectors.toMap throws IllegalStateException if two returned Configs share a key;
    // getConfigsForAllProperties feeds this every id the DAO knows.
    return configDao.get(namespaceQualifiedKeys)
        .stream()
        .collect(Collectors.toMap(Config::getKey, Function.identity()));
  }

  @Override
  @Transactional
  public Map<String, Config> getConfigsForAllProperties() {
    return getConfigsForProperties(configDao.getAllIds());
  }

  @Override
  @Transactional
  public Config get(String namespaceQualifiedKey) {
    return configDao.get(namespaceQualifiedKey);
  }

  @Override
  @Transactional
  public long count() {
    return configDao.count();
  }

  @Override
  @Transactional
  @EnsureCurrentUserIsInPrimaryDataSourceAspect.RequiresCurrentUserInPrimaryDataSource
  public Config setToDefault(String namespaceQualifiedKey) {
    // An unknown key yields a fresh Config, so this creates a record instead of failing; either
    // way the value is cleared and the default flag set before saving.
    Config cfg = get(namespaceQualifiedKey);
    if (cfg == null) {
      cfg = new Config(namespaceQualifiedKey, null);
    }
    cfg.setIsDefault(true);
    cfg.setValue(null);
    return createOrUpdate(cfg);
  }

  @Override
  @Transactional
  public Set<String> getAllIds() {
    return configDao.getAllIds();
  }

  @Override
  @Transactional
  @EnsureCurrentUserIsInPrimaryDataSourceAspect.RequiresCurrentUserInPrimaryDataSource
  public Config createOrUpdate(Config cfg) {
    return configDao.createOrUpdate(cfg);
  }

  @Override
  @Transactional
  public void delete(String namespaceQualifiedKey) {
    configDao.delete(namespaceQualifiedKey);
  }
}
