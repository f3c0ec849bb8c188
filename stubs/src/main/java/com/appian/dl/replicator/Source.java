package com.appian.dl.replicator;

import java.util.Map;

/**
 * Stands in for the maker's data layer replication source (com.appian.dl.replicator.Source): the
 * loaders of the types it replicates.
 */
public interface Source {
  Map<Object, Loader<?, ?, ?>> getLoaders();
}
