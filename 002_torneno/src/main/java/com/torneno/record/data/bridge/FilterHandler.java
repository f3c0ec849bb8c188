package com.torneno.record.data.bridge;

import com.torneno.common.query.Criteria;
import com.torneno.common.query.LogicalExpression;
import com.torneno.common.query.LogicalOperator;
import com.torneno.suiteapi.process.analytics2.Column;
import com.torneno.suiteapi.process.analytics2.Filter;
import com.torneno.suiteapi.type.TypedValue;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns the criteria of a query into filters of a report, whose filters all hold: a filter on a
 * field becomes a condition on the column the bridge finds for it, the conditions of an AND are
 * added one by one, and an OR or a NOT becomes one filter joining its conditions.
 */
public final class FilterHandler {

  private FilterHandler() {
  }

  /**
   * The report filters for the criteria.
   *
   * @throws com.torneno.suiteapi.common.exceptions.AppianRuntimeException when the report has no
   *         column for a field
   * @throws IllegalArgumentException for a full-text search, which reports cannot run
   */
  public static Filter[] criteriaToFilters(AbstractQueryBridge<?> bridge, Criteria criteria) {
    List<Filter> filters = new ArrayList<Filter>();
    addFilters(bridge, criteria, filters);
    return filters.toArray(new Filter[filters.size()]);
  }

  private static void addFilters(AbstractQueryBridge<?> bridge, Criteria criteria, List<Filter> filters) {
    if (criteria instanceof com.torneno.common.query.Filter) {
      com.torneno.common.query.Filter<?> queryFilter = (com.torneno.common.query.Filter<?>) criteria;
      Column column = bridge.getFilterColumn(queryFilter.getField(), queryFilter.getOperator());
      filters.add(new Filter(column.getLocalId(), queryFilter.getOperator(), (TypedValue) queryFilter.getValue()));
    } else if (criteria instanceof LogicalExpression) {
      LogicalExpression<?> expression = (LogicalExpression<?>) criteria;
      if (expression.getOperator() == LogicalOperator.AND) {
        for (Criteria condition : expression.getConditions()) {
          addFilters(bridge, condition, filters);
        }
      } else {
        List<Filter> conditions = new ArrayList<Filter>();
        for (Criteria condition : expression.getConditions()) {
          List<Filter> parts = new ArrayList<Filter>();
          addFilters(bridge, condition, parts);
          if (parts.size() > 1) {
            conditions.add(new Filter(LogicalOperator.AND, parts.toArray(new Filter[parts.size()])));
          } else {
            conditions.addAll(parts);
          }
        }
        filters.add(new Filter(expression.getOperator(), conditions.toArray(new Filter[conditions.size()])));
      }
    } else {
      throw new IllegalArgumentException("A report cannot be filtered by " + criteria);
    }
  }
}
