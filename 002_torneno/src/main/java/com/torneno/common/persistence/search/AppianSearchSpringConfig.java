/*
 * Spring configuration that connects to the search cluster and builds the user-activity beans on
 * that connection. searchServerClientConfiguration supplies the topology and startup policy to
 * clientManager. clientManager builds a transport client, checks that the cluster answers with a
 * nodes-info request, and may register a file watcher that changes the client's addresses at
 * runtime. The resulting ClientManager backs userActivityCdtRepo. That repo then feeds
 * userActivityService unless a feature toggle selects in-memory tracking.
 */
package com.torneno.common.persistence.search;

import com.appian.dl.repo.Schema;
import com.appian.dl.repo.cdt.CdtRepo;
import com.appian.dl.repo.cdt.CdtRepoLazyInitializer;
import com.appian.dl.repo.es.CdtRepoEsImpl;
import com.appian.es.client.ClientManager;
import com.appian.es.client.TransportClientManager;
import com.appian.es.topology.Topology;
import com.appian.es.topology.TopologyDiff;
import com.appian.es.topology.TopologyFileWatcher;
import com.torneno.common.collect.Collections3;
import com.torneno.common.config.AppianSharedSpringConfig;
import com.torneno.common.net.ToInetSocketAddress;
import com.torneno.security.auth.activity.UserActivityService;
import com.torneno.security.auth.activity.UserActivityServiceImpl;
import com.torneno.security.auth.activity.UserActivityServiceMemImpl;
import com.torneno.suite.SuiteConfiguration;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suite.cfg.FeatureToggleConfiguration;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.type.Datatype;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.net.HostAndPort;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.inject.Named;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.log4j.Logger;
import org.elasticsearch.Version;
import org.elasticsearch.action.admin.cluster.node.info.NodeInfo;
import org.elasticsearch.action.admin.cluster.node.info.NodesInfoResponse;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.settings.ImmutableSettings;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.transport.InetSocketTransportAddress;
import org.elasticsearch.discovery.MasterNotDiscoveredException;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import(AppianSharedSpringConfig.class)
public class AppianSearchSpringConfig {

  private static final Logger LOG = Logger.getLogger(AppianSearchSpringConfig.class);
  /**
   * A single shard is passed when the user-activity index repo is created.
   */
  private static final int USER_ACTIVITY_INDEX_NUM_SHARDS = 1;
  private static final String USER_ACTIVITY_INDEX_KEY = "user-activity";
  public static final String BEAN_NAME_USER_ACTIVITY_CDT_REPO = "userActivityCdtRepo";

  @Bean
  SearchServerClientConfiguration searchServerClientConfiguration() {
    return ConfigurationFactory.getConfiguration(SearchServerClientConfiguration.class);
  }

  @Bean
  ClientManager clientManager(SuiteConfiguration suiteCfg, SearchServerClientConfiguration ssConfig) {
    // Keys of the search client settings. The client waits 20s for a ping before it gives up on a
    // node.
    final String ES_PROP_NAME = "name";
    final String ES_PROP_CLUSTER_NAME = "cluster.name";
    final String ES_PROP_LOGS_DIR_PATH = "path.logs";
    final String ES_PROP_TRANSPORT_CLIENT_PING_TIMEOUT = "client.transport.ping_timeout";
    final String TRANSPORT_CLIENT_PING_TIMEOUT = "20s";
    final Topology topology = ssConfig.getTopology();

    Settings s = ImmutableSettings.builder()
        .put(ES_PROP_CLUSTER_NAME, topology.getClusterName())
        .put(ES_PROP_LOGS_DIR_PATH, suiteCfg.getAeLogs())
        .put(ES_PROP_TRANSPORT_CLIENT_PING_TIMEOUT, TRANSPORT_CLIENT_PING_TIMEOUT)
        // Random client node name
        .put(ES_PROP_NAME, "Client " + RandomStringUtils.random(8, "ABCDEF0123456789"))
        .build();
    ImmutableSet<HostAndPort> searchServers = topology.getNodes();
    if (LOG.isInfoEnabled()) {
      LOG.info("initializing client with server addresses: " + searchServers);
    }
    TransportClientManager mgr = null;
    try {
      // Converts each configured HostAndPort to an InetSocketAddress in a new HashSet, so
      // duplicate entries in the topology collapse to one address.
      Set<InetSocketAddress> searchServerAddrs = Collections3.transformIntoNewHashSet(searchServers, ToInetSocketAddress.INSTANCE);
      mgr = new TransportClientManager(s, true, searchServerAddrs);
      TransportClient client = mgr.get();
      if (LOG.isInfoEnabled()) {
        LOG.info("client settings: " + client.settings().getAsMap());
        LOG.info("client configured nodes: " + client.listedNodes());
        LOG.info("client connected nodes:  " + client.connectedNodes());
      }
      // This blocking nodes-info call serves as the startup connectivity check. If the cluster is
      // unreachable it throws, and the catch below handles the failure.
      NodesInfoResponse r = client
        .admin()
        .cluster()
        .prepareNodesInfo()
        .get();

      // The reported server version is taken from the first node in the response and is only used
      // for logging.
      Version serverVersion =  r.getAt(0).getVersion();

      /*
       * Hot reloading of the search server topology (ex. adding/removing search server nodes)
       *    - only used if the topology configuration file is found on the classpath
       *    - if it is, start a thread that will hot-reload the topology when it changes
       */
      File topologyFile = ssConfig.getTopologyFile();
      // getTopologyFile returns null when the topology XML is not on the classpath, and then no
      // watcher is registered.
      if (topologyFile != null) {
        LOG.info("Registering " + topologyFile.getAbsolutePath() + " for hot-reloading.");
        startTopologyHotReloadThread(topologyFile, topology, client);
      }

      if (LOG.isInfoEnabled()) {
        String clientName = client.getClass().getName();
        // Version.CURRENT is the client library version on the application's classpath, logged
        // next to the server version so mismatches are visible.
        Version clientVersion = Version.CURRENT;
        LOG.info("search server: productName=ElasticSearch" //
          + ", productVersion=" + serverVersion //
          + ", driverName=" + clientName //
          + ", driverVersion=" + clientVersion);
      }
    } catch (Exception e) {
      // Any failure above, including construction of the manager, is reported as
      // ELASTICSEARCH_NOT_RUNNING together with the configured server list.
      AppianRuntimeException ae = new AppianRuntimeException(e,
        ErrorCode.ELASTICSEARCH_NOT_RUNNING, searchServers);
      // In strict mode the partly built manager is closed and the exception aborts bean creation.
      // Otherwise the error is only logged and mgr is returned as is: null if the constructor
      // threw, or a manager whose check failed.
      if (ssConfig.failStartupWhenSearchServerIsNotAvailable()) {
        if (mgr != null) {
          try {
            LOG.info("error initializing client, so closing");
            mgr.close();
          } catch (Exception e2) {
            // Close failures are logged at debug level only, so they do not replace the original
            // startup exception that is thrown next.
            LOG.debug("error closing client that failed to initialize", e2);
          }
        }
        throw ae;
      } else {
        LOG.error("error initializing client", ae);
      }
    }
    return mgr;
  }
  /**
   * Subclasses TopologyFileWatcher so that topology diffs are applied to the live client as
   * transport address changes, without rebuilding the ClientManager.
   */
  private void startTopologyHotReloadThread(File topologyFile, Topology topology, final TransportClient client) {
    TopologyFileWatcher topologyFileWatcher = new TopologyFileWatcher(topologyFile, topology) {
      @Override
      protected void onTopologyChange(Topology newTopology, TopologyDiff topologyDiff) {
        ImmutableSet<HostAndPort> addedNodes = topologyDiff.getAddedNodes();
        ImmutableSet<HostAndPort> removedNodes = topologyDiff.getRemovedNodes();

        // If none of the cases below is true, no action is taken (multi-node topology changes are not handled)
        if (topologyDiff.oneNodeAdded()) {
          LOG.info("Changing the search server topology configuration to reflect adding a node at " + addedNodes + ".");
          // getOnlyElement requires exactly one element, which oneNodeAdded guarantees here. The
          // same applies to the other branches and their checks.
          client.addTransportAddress(
            new InetSocketTransportAddress(ToInetSocketAddress.INSTANCE.apply(Iterables.getOnlyElement(addedNodes))));
        } else if (topologyDiff.oneNodeRemoved()) {
          LOG.info("Changing the search server topology configuration to reflect removing the node at " + removedNodes + ".");
          client.removeTransportAddress(
            new InetSocketTransportAddress(ToInetSocketAddress.INSTANCE.apply(Iterables.getOnlyElement(removedNodes))));
        } else if (topologyDiff.oneNodeReplaced()) {
          LOG.info("Changing the search server topology configuration to reflect replacing the node at " + removedNodes + " with a node at " + addedNodes);
          // For a replacement the new address is added before the old one is removed, so the
          // client is never left with neither node during the swap.
          client.addTransportAddress(
            new InetSocketTransportAddress(ToInetSocketAddress.INSTANCE.apply(Iterables.getOnlyElement(addedNodes))));
          client.removeTransportAddress(
            new InetSocketTransportAddress(ToInetSocketAddress.INSTANCE.apply(Iterables.getOnlyElement(removedNodes))));
        }
      }
    };
    // Starts the watcher. From then on, onTopologyChange runs whenever the watcher detects a
    // topology that differs from the current one.
    topologyFileWatcher.start();
  }

  @Bean
  CdtRepo userActivityCdtRepo(ClientManager clientMgr) {
    // Stores user-activity records in the index keyed "user-activity" with one shard, through the
    // shared client manager.
    return new CdtRepoEsImpl(USER_ACTIVITY_INDEX_KEY, USER_ACTIVITY_INDEX_NUM_SHARDS, clientMgr);
  }

  @Bean
  public UserActivityService userActivityService(@Named(BEAN_NAME_USER_ACTIVITY_CDT_REPO) CdtRepo repo,
                                                 final FeatureToggleConfiguration ftc){

    // Based on the feature toggle, falls back to in-memory tracking
    boolean useEs = ftc.useElasticSearchForActiveUsersTracking();
    // The repo bean is still created, because it is a parameter of this method, but the in-memory
    // service does not use it.
    if (!useEs) {
      return new UserActivityServiceMemImpl();
    }
    // The repo is wrapped together with the service's schema, so the service reaches it only
    // through the lazy supplier.
    return new UserActivityServiceImpl(getRobustMasterNotDiscoveredCdtRepoSupplier(repo, UserActivityServiceImpl.getSchema()));

  }

  /**
   * Allows components to share the user activity index name without requiring them
   * to inject the User Activity Service.
   */
  public static String getUserActivityIndexKey(){
    // Returns the same constant that userActivityCdtRepo passes as the index key.
    return USER_ACTIVITY_INDEX_KEY;
  }

  /**
   * Creates a lazily initialized repo supplier that tolerates Elastic Search
   * transiently losing availability (MasterNotDiscoveredException).
   */
  public static Supplier<CdtRepo> getRobustMasterNotDiscoveredCdtRepoSupplier(final CdtRepo repo, final Schema<Datatype> schema) {
    // Only MasterNotDiscoveredException is in the tolerated set. TimeUnit.MINUTES.toMillis(1)
    // passes 60000 ms as the time argument.
    return new CdtRepoLazyInitializer(repo, schema, ImmutableSet.<Class<? extends Exception>>of(MasterNotDiscoveredException.class), TimeUnit.MINUTES.toMillis(1), "Appian ");
  }

}
