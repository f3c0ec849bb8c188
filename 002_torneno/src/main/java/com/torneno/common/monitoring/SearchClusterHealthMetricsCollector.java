/*
 * Fetches search cluster health through an Elasticsearch client and wraps it in
 * SearchClusterHealthMetrics. Any exception is logged and turned into metrics that carry the
 * exception message and a null response, so callers always get an object back instead of an
 * exception.
 */
package com.torneno.common.monitoring;

import com.appian.es.client.ClientProvider;
import com.google.common.base.Preconditions;

import org.apache.log4j.Logger;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.admin.cluster.health.ClusterHealthResponse;

public class SearchClusterHealthMetricsCollector {
    private static final Logger LOG = Logger.getLogger(SearchClusterHealthMetricsCollector.class);
    private final ClientProvider clientProvider;

    public SearchClusterHealthMetricsCollector(ClientProvider clientProvider) {
        this.clientProvider = Preconditions.checkNotNull(clientProvider);
    }

    /**
     * Waits up to 30 seconds for the health response; protected so that a subclass can supply the
     * response another way.
     */
    protected ClusterHealthResponse getClusterHealth() throws ElasticsearchException {
        return clientProvider.get().admin().cluster()
                .prepareHealth()
                .setTimeout("30s")
                .get();
    }

    public SearchClusterHealthMetrics getSearchClusterHealthMetrics() {
        try {
            ClusterHealthResponse clusterHealth = getClusterHealth();
            return new SearchClusterHealthMetrics(clusterHealth.getStatus().name(), clusterHealth);
        } catch (Exception e) {
            LOG.warn("Error getting cluster health status.", e);
            return new SearchClusterHealthMetrics(e.getMessage(), null);
        }
    }
}
