package com.torneno.common.search;

/**
 * Provides {@link SearchEngine}s
 */
public interface SearchEngineProvider {

  /**
   * Returns an engine. Whether calls share one instance is left to the implementation.
   */
  SearchEngine get();

}
