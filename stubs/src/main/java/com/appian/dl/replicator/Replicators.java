package com.appian.dl.replicator;

import com.google.common.base.Optional;

/**
 * Stands in for the maker's data layer replication helpers (com.appian.dl.replicator.Replicators).
 */
public final class Replicators {
  private Replicators() {
  }

  /**
   * The source's loader of the type, absent when the source does not replicate the type.
   */
  public static Optional<Loader<?, ?, ?>> getLoaderForType(Source src, Object type) {
    return Optional.<Loader<?, ?, ?>>fromNullable(src.getLoaders().get(type));
  }
}
