package com.appian.dl.query;

/**
 * Stands in for the maker's data layer query model (com.appian.dl.query.Search): a full-text
 * search.
 */
public class Search implements Criteria {
  private final String searchQuery;

  public Search(String searchQuery) {
    this.searchQuery = searchQuery;
  }

  public String getSearchQuery() {
    return searchQuery;
  }

  @Override
  public String toString() {
    return "search " + searchQuery;
  }
}
