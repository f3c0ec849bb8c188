/*
 * Server-side search configuration under the same "conf.data.search-server" prefix. It holds a
 * replication interval that can be read, overridden and cleared; reads fall back to one minute
 * when unset or unreadable. It also derives the local index directory from the suite base path.
 */
package com.torneno.common.persistence.search;

import com.torneno.common.config.AbstractRdbmsConfiguration;
import com.torneno.suite.SuiteConfiguration;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.google.common.annotations.VisibleForTesting;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class SearchServerConfiguration extends AbstractRdbmsConfiguration {
  private static final Logger LOG = Logger.getLogger(SearchServerConfiguration.class);

  /**
   * The stored key is "internal.REPLICATION_INTERVAL_MS".
   */
  private static final String PROP_REPLICATION_INTERVAL_MS = "internal." + "REPLICATION_INTERVAL_MS";
  private static final String SEARCH_INDEX_FOLDER_NAME = "search-local" + File.separator + "search-server";

  public SearchServerConfiguration() {
    super("conf.data.search-server", true);
  }

  @VisibleForTesting
  static final long DEFAULT_REPLICATION_INTERVAL_MS = TimeUnit.MINUTES.toMillis(1);

  public long getReplicationIntervalMs() {
    try {
      return getLong(PROP_REPLICATION_INTERVAL_MS, DEFAULT_REPLICATION_INTERVAL_MS);
    } catch (Exception e) {
      LOG.error("Error retrieving property: " + PROP_REPLICATION_INTERVAL_MS, e);
      return DEFAULT_REPLICATION_INTERVAL_MS;
    }
  }

  public void setReplicationIntervalMs(long intervalMs) {
    setProperty(PROP_REPLICATION_INTERVAL_MS, intervalMs);
  }

  public void clearReplicationIntervalMs() {
    clearProperty(PROP_REPLICATION_INTERVAL_MS);
  }

  public String getSearchServerIndexFolderPath() {
    // With base path B, the result is the absolute path of B/search-local/search-server, using the
    // platform separator.
    File basePath = ConfigurationFactory.getConfiguration(SuiteConfiguration.class).getBasePath();
    File indexDir = new File(basePath, SEARCH_INDEX_FOLDER_NAME);
    return indexDir.getAbsolutePath();
  }

}
