/*
 * An empty interface with an empty nested implementation, RdbmsFeedSourceProviderImpl.
 */
package com.torneno.tempo.rdbms;

public interface RdbmsFeedSourceProvider {

  class RdbmsFeedSourceProviderImpl implements RdbmsFeedSourceProvider {
  }
}
