package com.torneno.common.search;

import com.torneno.common.query.Facet;

import java.util.Collections;
import java.util.List;

/**
 * Holds the lists exactly as passed, without copying. Later changes to them show through the
 * getters.
 */
public class SearchResult<T> {

  private final List<T> results;
  private final List<Facet> facets;

  /**
   * @param results the documents matching the query
   */
  public SearchResult(final List<T> results) {
    // Results-only constructor, so getFacets returns null.
    this(results, null);
  }

  /**
   * @param results the documents matching the query
   * @param facets the facets returned by the query, or null
   */
  public SearchResult(final List<T> results, final List<Facet> facets) {
    this.results = results;
    this.facets = facets;
  }

  public List<T> getResults() {
    return results;
  }

  public List<Facet> getFacets() {
    return facets;
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append("SearchResult[results=").append(results);
    sb.append(", facets=").append(facets);
    sb.append("]");
    return sb.toString();
  }

  public static <T> SearchResult<T> emptyResult() {
    // The results list is immutable and empty, so callers must not add to it.
    return new SearchResult<T>(Collections.<T>emptyList(), null);
  }
}
