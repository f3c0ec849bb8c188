/*
 * Configuration for the search client, read under the "conf.data.search-server" prefix. It
 * resolves the topology XML by name on the classpath: getTopology parses the file or falls back to
 * the built-in default topology. getTopologyFile exposes the same resource as a File so it can be
 * hot-reloaded, or null when the resource is absent. failStartupWhenSearchServerIsNotAvailable
 * tells the client setup whether a failed connection aborts startup.
 */
package com.torneno.common.persistence.search;

import com.appian.es.topology.Topology;
import com.appian.es.topology.TopologyXmlLoader;
import com.torneno.common.config.AbstractConfiguration;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

import org.apache.log4j.Logger;

public class SearchServerClientConfiguration extends AbstractConfiguration {

  private static final Logger LOG = Logger.getLogger(SearchServerClientConfiguration.class);

  private static final String DEFAULT_TOPOLOGY_CONFIG_FILE_NAME = "appian-topology.xml";

  private final String topologyConfigFileName;

  public SearchServerClientConfiguration() {
    this(DEFAULT_TOPOLOGY_CONFIG_FILE_NAME);
  }

  public SearchServerClientConfiguration(String topologyConfigFileName) {
    super("conf.data.search-server", true);
    // A null file name is rejected at construction, not at the first lookup.
    this.topologyConfigFileName = Preconditions.checkNotNull(topologyConfigFileName);
  }

  public Topology getTopology() {
    // The name is resolved relative to the classpath root through the class loader.
    InputStream is = getClass().getClassLoader().getResourceAsStream(topologyConfigFileName);
    if (is != null) {
      LOG.info("Using the Search Server client configuration specified in " + topologyConfigFileName + ".");
      return TopologyXmlLoader.getTopology(is);
    }

    // The topology configuration is not on the classpath, so fall back to the default topology
    LOG.info("Could not find " + topologyConfigFileName + " on the classpath. The default search server topology configuration will be used,"
      + " but this configuration cannot be hot-reloaded.");
    return TopologyXmlLoader.getDefaultTopology();
  }

  public File getTopologyFile() {
    URL topologyURL = getClass().getClassLoader().getResource(topologyConfigFileName);
    // When the resource is missing this returns null, and the caller then skips hot-reload
    // registration.
    return topologyURL != null ? new File(topologyURL.getPath()) : null;
  }

  public boolean failStartupWhenSearchServerIsNotAvailable() {
    // Defaults to false, so an unreachable search server is only logged unless this is set.
    return super.getBoolean("FAIL_STARTUP_WHEN_SEARCH_SERVER_IS_NOT_AVAILABLE", false);
  }
}
