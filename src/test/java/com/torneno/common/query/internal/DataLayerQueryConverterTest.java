/*
 * Checks that DataLayerQueryConverter.INSTANCE turns a TypedValueQuery into a data-layer Query.
 * Two criteria become one AND expression that keeps their order. Paging keeps its start index and
 * sort direction, and a selection keeps its alias. Group-by and aggregate columns map to
 * aggregation entries, and parts the query lacks come back as null.
 */
package com.torneno.common.query.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.appian.dl.query.Filter;
import com.appian.dl.query.LogicalExpression;
import com.appian.dl.query.Search;
import com.torneno.common.query.AggregationFunction;
import com.torneno.common.query.FilterOperator;
import com.torneno.common.query.GenericFilter;
import com.torneno.common.query.QueryBuilderTools;
import com.torneno.common.query.TypedValueQuery;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.suiteapi.common.paging.SortInfo;

import org.junit.Test;

public class DataLayerQueryConverterTest {

  @Test
  public void convertsCriteriaPageAndProjection() {
    // One selected column aliased "n", a NOT_STARTS_WITH filter and a full-text search, paged from
    // index 5 and sorted on "name" in descending order.
    com.appian.dl.query.Query selected = DataLayerQueryConverter.INSTANCE.apply(TypedValueQuery.builder()
        .select(QueryBuilderTools.Selector.column("name", "n", false))
        .criteria(new GenericFilter<Integer>("size", FilterOperator.NOT_STARTS_WITH, 3), new com.torneno.common.query.Search("foo"))
        .page(new PagingInfo(5, 10, new SortInfo("name", false)))
        .build());
    // The two criteria become one AND expression, with the filter first and the search second, as
    // they were given.
    LogicalExpression and = (LogicalExpression) selected.getCriteria();
    assertEquals(com.appian.dl.query.LogicalOperator.AND, and.getOperator());
    assertEquals(com.appian.dl.query.FilterOperator.NOT_STARTS_WITH, ((Filter) and.getConditions().get(0)).getOperator());
    assertEquals("foo", ((Search) and.getConditions().get(1)).getSearchQuery());
    assertEquals(5, selected.getPage().getStartIndex());
    assertFalse(selected.getPage().getSort().get(0).isAscending());
    assertEquals("n", selected.getSelection().get(0).getAlias());
    // A selection query carries no aggregation.
    assertNull(selected.getAggregation());

    com.appian.dl.query.Query aggregated = DataLayerQueryConverter.INSTANCE.apply(TypedValueQuery.builder()
        .groupBy(QueryBuilderTools.Aggregator.group("type"))
        .aggregate(QueryBuilderTools.Aggregator.aggregation("size", "total", true, AggregationFunction.INTERVAL_DAY))
        .build());
    // A query with no criteria converts to null criteria, not to an empty AND.
    assertNull(aggregated.getCriteria());
    // The group-by column comes first in the aggregation list and has no function; the aggregated
    // column follows with INTERVAL_DAY.
    assertNull(aggregated.getAggregation().get(0).getFunction());
    assertEquals(com.appian.dl.query.AggregationFunction.INTERVAL_DAY, aggregated.getAggregation().get(1).getFunction());
  }
}
