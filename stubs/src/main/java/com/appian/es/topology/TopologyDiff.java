package com.appian.es.topology;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.google.common.net.HostAndPort;

/**
 * Stands in for the maker's topology comparison (com.appian.es.topology.TopologyDiff): the nodes
 * a new topology adds to and removes from an old one.
 */
public class TopologyDiff {
  private final ImmutableSet<HostAndPort> addedNodes;
  private final ImmutableSet<HostAndPort> removedNodes;

  public TopologyDiff(Topology oldTopology, Topology newTopology) {
    this.addedNodes = Sets.difference(newTopology.getNodes(), oldTopology.getNodes()).immutableCopy();
    this.removedNodes = Sets.difference(oldTopology.getNodes(), newTopology.getNodes()).immutableCopy();
  }

  public ImmutableSet<HostAndPort> getAddedNodes() {
    return addedNodes;
  }

  public ImmutableSet<HostAndPort> getRemovedNodes() {
    return removedNodes;
  }

  public boolean isEmpty() {
    return addedNodes.isEmpty() && removedNodes.isEmpty();
  }

  public boolean oneNodeAdded() {
    return addedNodes.size() == 1 && removedNodes.isEmpty();
  }

  public boolean oneNodeRemoved() {
    return addedNodes.isEmpty() && removedNodes.size() == 1;
  }

  public boolean oneNodeReplaced() {
    return addedNodes.size() == 1 && removedNodes.size() == 1;
  }
}
