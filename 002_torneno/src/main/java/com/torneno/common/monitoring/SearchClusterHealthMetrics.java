/*
 * Turns one reading of the search cluster's health into a CSV row. The nested enum fixes both the
 * column labels and their order. Layout builds the header from the enum after a leading Timestamp,
 * and getDataMetricsAsList emits the values in the same enum order, so one new constant extends
 * both. STATUS always comes from the given string, and every other column comes from the health
 * response, or is an empty string when the response is null.
 */
package com.torneno.common.monitoring;

import com.torneno.common.logging.CsvLayout;

import java.util.ArrayList;
import java.util.List;

import org.elasticsearch.action.admin.cluster.health.ClusterHealthResponse;

/**
 * The health of the search cluster as one CSV row: its status, and the node and shard counts of
 * the health response. When the health could not be read, the status holds the reason and the
 * counts are empty.
 */
public class SearchClusterHealthMetrics {

  /**
   * The declaration order is the column order of both the header and the data row, so reordering
   * the constants changes the CSV layout.
   */
  public enum SearchClusterHealthColumn {
    STATUS("Status"),
    CLUSTER_NAME("Cluster Name"),
    NODES("Nodes"),
    DATA_NODES("Data Nodes"),
    ACTIVE_PRIMARY_SHARDS("Active Primary Shards"),
    ACTIVE_SHARDS("Active Shards"),
    RELOCATING_SHARDS("Relocating Shards"),
    INITIALIZING_SHARDS("Initializing Shards"),
    UNASSIGNED_SHARDS("Unassigned Shards");

    private final String label;

    private SearchClusterHealthColumn(String label) {
      this.label = label;
    }

    public String getColumnName() {
      return label;
    }
  }

  private final String status;
  private final ClusterHealthResponse clusterHealth;

  public SearchClusterHealthMetrics(String status, ClusterHealthResponse clusterHealth) {
    this.status = status;
    this.clusterHealth = clusterHealth;
  }

  public static class Layout extends CsvLayout {
    public Layout() {
      List<String> columns = new ArrayList<>();
      columns.add("Timestamp");
      // The header becomes Timestamp, Status, Cluster Name, and so on through Unassigned Shards,
      // ten names in all.
      for (SearchClusterHealthColumn column : SearchClusterHealthColumn.values()) {
        columns.add(column.getColumnName());
      }
      setColumnNamesList(columns);
      // The data row starts at Status, so the Timestamp column is left to be filled through this
      // flag.
      setAddTimestamp(true);
    }
  }

  /**
   * Returns the values in enum order, matching the Layout header after Timestamp.
   */
  public List<Object> getDataMetricsAsList() {
    List<Object> dataList = new ArrayList<>();
    for (SearchClusterHealthColumn column : SearchClusterHealthColumn.values()) {
      dataList.add(getDataForColumn(column));
    }
    return dataList;
  }

  private Object getDataForColumn(SearchClusterHealthColumn column) {
    // Checked before the null test, so a failed reading still reports its status text.
    if (column == SearchClusterHealthColumn.STATUS) {
      return status;
    }
    if (clusterHealth == null) {
      // With no response, each count column is written as an empty string rather than zero.
      return "";
    }
    switch (column) {
      case CLUSTER_NAME:
        return clusterHealth.getClusterName();
      case NODES:
        return clusterHealth.getNumberOfNodes();
      case DATA_NODES:
        return clusterHealth.getNumberOfDataNodes();
      case ACTIVE_PRIMARY_SHARDS:
        return clusterHealth.getActivePrimaryShards();
      case ACTIVE_SHARDS:
        return clusterHealth.getActiveShards();
      case RELOCATING_SHARDS:
        return clusterHealth.getRelocatingShards();
      case INITIALIZING_SHARDS:
        return clusterHealth.getInitializingShards();
      case UNASSIGNED_SHARDS:
        return clusterHealth.getUnassignedShards();
      default:
        // Reached only by a constant that is neither STATUS nor covered by a case above.
        return null;
    }
  }
}
