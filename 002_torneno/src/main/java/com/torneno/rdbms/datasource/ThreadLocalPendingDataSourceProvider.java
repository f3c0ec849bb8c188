package com.torneno.rdbms.datasource;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.sql.DataSource;

/**
 * The data sources that work on the current thread has set up but not yet published to JNDI, by
 * their JNDI name, so that lookups made by that work find them first.
 */
public class ThreadLocalPendingDataSourceProvider {
  private final ThreadLocal<Map<String, DataSource>> pending = ThreadLocal.withInitial(HashMap::new);

  public Optional<DataSource> get(String name) {
    return Optional.ofNullable(pending.get().get(name));
  }
}
