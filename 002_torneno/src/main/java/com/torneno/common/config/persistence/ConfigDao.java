/*
 * Data-access contract for Config records keyed by String, adding a way to list every stored key.
 */
package com.torneno.common.config.persistence;

import com.torneno.common.persistence.GenericDao;

import java.util.Set;

/**
 * ConfigDao manages Config.
 *
 */
public interface ConfigDao extends GenericDao<Config, String> {
  Set<String> getAllIds();
}
