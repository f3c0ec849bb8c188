package com.appian.es.topology;

import com.google.common.collect.ImmutableSet;
import com.google.common.net.HostAndPort;

/**
 * Stands in for the maker's search server topology (com.appian.es.topology.Topology): the name of
 * the search cluster and the addresses of its nodes.
 */
public class Topology {
  private final String clusterName;
  private final ImmutableSet<HostAndPort> nodes;

  public Topology(String clusterName, Iterable<HostAndPort> nodes) {
    this.clusterName = clusterName;
    this.nodes = ImmutableSet.copyOf(nodes);
  }

  public String getClusterName() {
    return clusterName;
  }

  public ImmutableSet<HostAndPort> getNodes() {
    return nodes;
  }

  @Override
  public String toString() {
    return "Topology[clusterName=" + clusterName + ", nodes=" + nodes + "]";
  }
}
