package com.torneno.common.query;

import java.util.ArrayList;
import java.util.List;

/**
 * The criteria of a query split into its full-text search, if any, and the other conditions.
 */
public final class SearchAndCriteria {
  private final String searchQuery;
  private final Criteria criteria;

  private SearchAndCriteria(String searchQuery, Criteria criteria) {
    this.searchQuery = searchQuery;
    this.criteria = criteria;
  }

  /**
   * The search is the criteria itself when it is a {@link Search}, or a Search among the
   * conditions of a top-level AND; the other conditions stay as the criteria (the single one left,
   * or an AND of those left, or null when none is).
   */
  @SuppressWarnings("unchecked")
  public static SearchAndCriteria getSearchFilterAndCriteria(Criteria criteria) {
    if (criteria instanceof Search) {
      return new SearchAndCriteria(((Search) criteria).getSearchQuery(), null);
    }
    if (criteria instanceof LogicalExpression && ((LogicalExpression<?>) criteria).getOperator() == LogicalOperator.AND) {
      String searchQuery = null;
      List<Criteria> others = new ArrayList<Criteria>();
      for (Criteria condition : ((LogicalExpression<?>) criteria).getConditions()) {
        if (condition instanceof Search && searchQuery == null) {
          searchQuery = ((Search) condition).getSearchQuery();
        } else {
          others.add(condition);
        }
      }
      if (searchQuery != null) {
        Criteria rest = others.isEmpty() ? null : others.size() == 1 ? others.get(0) : new GenericLogicalExpression<Object>(LogicalOperator.AND, others);
        return new SearchAndCriteria(searchQuery, rest);
      }
    }
    return new SearchAndCriteria(null, criteria);
  }

  public String getSearchQuery() {
    return searchQuery;
  }

  public Criteria getCriteria() {
    return criteria;
  }
}
