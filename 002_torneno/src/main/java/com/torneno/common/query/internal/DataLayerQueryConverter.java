/*
 * Converts the module's own Query into a data-layer query by filling one GenericQuery builder with
 * criteria, then paging, then an optional projection, and building it. Criteria are translated
 * recursively, so nested logical expressions keep their shape. Filter operators are matched by
 * symbol, while logical operators and aggregation functions are matched by enum constant name. The
 * class keeps no state and is exposed as a single shared Guava Function instance.
 */
package com.torneno.common.query.internal;

import com.appian.dl.query.AggregationFunction;
import com.appian.dl.query.Criteria;
import com.appian.dl.query.FilterOperator;
import com.appian.dl.query.GenericQuery;
import com.appian.dl.query.LogicalOperator;
import com.appian.dl.query.PagingInfo;
import com.appian.dl.query.QueryBuilderTools;
import com.appian.dl.query.SortInfo;
import com.appian.dl.query.cdt.TvFilter;
import com.torneno.common.query.Aggregation;
import com.torneno.common.query.AggregationColumn;
import com.torneno.common.query.Column;
import com.torneno.common.query.GenericFilter;
import com.torneno.common.query.GenericLogicalExpression;
import com.torneno.common.query.Projection;
import com.torneno.common.query.Query;
import com.torneno.common.query.Search;
import com.torneno.common.query.Selection;
import com.torneno.common.query.TypedValueFilter;
import com.torneno.common.query.TypedValueLogicalExpression;
import com.google.common.base.Function;

import java.util.ArrayList;
import java.util.List;

public class DataLayerQueryConverter implements Function<Query, com.appian.dl.query.Query> {
  public static final DataLayerQueryConverter INSTANCE = new DataLayerQueryConverter();

  private DataLayerQueryConverter() {
  }

  @Override
  public com.appian.dl.query.Query apply(Query commonQuery) {
    GenericQuery.GenericBuilder genericBuilder = GenericQuery.builder();

    genericBuilder.criteria(convertCriteria(genericBuilder, commonQuery.getCriteria()));

    // Paging is required: getPagingInfo() and its sort list are used without a null check, unlike
    // criteria and projection, which may be null.
    genericBuilder.page(convertPagingInfo(commonQuery.getPagingInfo()));

    convertProjection(genericBuilder, commonQuery.getProjection());

    return genericBuilder.build();
  }

  /**
   * Dispatches on the concrete criteria class, and logical expressions recurse into their
   * conditions. A tree such as AND(filter, OR(filter, search)) therefore becomes the same tree of
   * data-layer criteria. A null input yields null, meaning the query has no criteria.
   */
  private Criteria convertCriteria(GenericQuery.GenericBuilder genericBuilder, com.torneno.common.query.Criteria commonCriteria) {
    if (commonCriteria instanceof GenericFilter) {
      GenericFilter commonGenericFilter = (GenericFilter) commonCriteria;
      return GenericQuery.GenericBuilder.FilterOpLiteral.filter(commonGenericFilter.getField(),
          convertFilterOperator(commonGenericFilter.getOperator()), commonGenericFilter.getValue());

    } else if (commonCriteria instanceof TypedValueFilter) {
      TypedValueFilter typedValueFilter = (TypedValueFilter) commonCriteria;
      // Typed-value filters carry both a value expression and a value, and both are handed to the
      // data layer's TvFilter rather than to the literal filter used above.
      return new TvFilter(typedValueFilter.getField(),
          convertFilterOperator(typedValueFilter.getOperator()), typedValueFilter.getValueExpression(), typedValueFilter.getValue());
    } else if (commonCriteria instanceof GenericLogicalExpression) {
      GenericLogicalExpression<?> commonGenericLogicalExpression = (GenericLogicalExpression<?>) commonCriteria;
      List<Criteria> dlCriterias = new ArrayList<Criteria>();
      for (com.torneno.common.query.Criteria cCriteria : commonGenericLogicalExpression.getConditions()) {
        dlCriterias.add(convertCriteria(genericBuilder, cCriteria));
      }
      // The operator is looked up by its enum constant name, so both operator enums must share
      // names; an unmatched name makes valueOf throw IllegalArgumentException.
      return GenericQuery.GenericBuilder.LogicalOp.operation(LogicalOperator.valueOf(commonGenericLogicalExpression.getOperator().name()),
          dlCriterias);
    } else if (commonCriteria instanceof TypedValueLogicalExpression) {
      TypedValueLogicalExpression commonTypedValueLogicalExpression = (TypedValueLogicalExpression) commonCriteria;
      List<Criteria> dlCriterias = new ArrayList<Criteria>();
      for (com.torneno.common.query.Criteria cCriteria : commonTypedValueLogicalExpression.getConditions()) {
        dlCriterias.add(convertCriteria(genericBuilder, cCriteria));
      }
      // Same conversion as the generic logical expression; only the source type differs.
      return GenericQuery.GenericBuilder.LogicalOp
          .operation(LogicalOperator.valueOf(commonTypedValueLogicalExpression.getOperator().name()), dlCriterias);
    } else if (commonCriteria instanceof Search) {
      Search search = (Search) commonCriteria;
      // The search query string is passed through unchanged.
      return GenericQuery.GenericBuilder.SearchOp.searchQuery(search.getSearchQuery());
    } else if (commonCriteria != null) {
      // Any other criteria subtype fails here rather than being silently dropped from the query.
      throw new UnsupportedOperationException("Class " + commonCriteria.getClass().getName() + " not supported here");
    }

    return null;
  }

  private FilterOperator convertFilterOperator(com.torneno.common.query.FilterOperator commonFilterOperator) {
    // The lookup uses the operator's symbol string rather than its enum name.
    return FilterOperator.get(commonFilterOperator.getSymbol());
  }

  private PagingInfo convertPagingInfo(com.torneno.suiteapi.common.paging.PagingInfo cPagingInfo) {
    List<SortInfo> dlSortInfos = new ArrayList<SortInfo>();
    for (com.torneno.suiteapi.common.paging.SortInfo cSortInfo : cPagingInfo.getSort()) {
      dlSortInfos.add(new SortInfo(cSortInfo.getField(), cSortInfo.isAscending()));
    }

    // Sort entries keep their order, so the first stays the primary sort key; start index and
    // batch size are copied unchanged.
    return new PagingInfo(cPagingInfo.getStartIndex(), cPagingInfo.getBatchSize(), dlSortInfos);
  }

  private void convertProjection(GenericQuery.GenericBuilder genericBuilder, Projection cProjection) {
    // Without a projection, nothing is selected or aggregated on the builder.
    if (cProjection == null) {
      return;
    } else if (cProjection instanceof Aggregation) {
      Aggregation cAggregation = (Aggregation) cProjection;
      genericBuilder.aggregate(convertAggregationColumns(cAggregation.getColumns()));
    } else {
      // Every non-aggregation projection is treated as a selection, so any other Projection
      // subtype throws ClassCastException here.
      Selection cSelection = (Selection) cProjection;
      genericBuilder.select(convertColumns(cSelection.getColumns()));
    }
  }

  private List<com.appian.dl.query.AggregationColumn> convertAggregationColumns(List<AggregationColumn> cAggregationColumns) {
    List<com.appian.dl.query.AggregationColumn> dlColumns = new ArrayList<com.appian.dl.query.AggregationColumn>();

    for (AggregationColumn cAggregationColumn : cAggregationColumns) {
      dlColumns.add(convertAggregationColumn(cAggregationColumn));
    }

    return dlColumns;
  }

  private com.appian.dl.query.AggregationColumn convertAggregationColumn(AggregationColumn cColumn) {
    // A column without an aggregation function becomes a group-by column. A column with a function
    // is aggregated, with the function mapped by enum constant name.
    if (cColumn.getFunction() == null) {
      return QueryBuilderTools.Aggregator.group(cColumn.getField(), cColumn.getAlias(), cColumn.isVisible());
    }
    AggregationFunction function = AggregationFunction.valueOf(cColumn.getFunction().name());
    return QueryBuilderTools.Aggregator.aggregation(cColumn.getField(), cColumn.getAlias(), cColumn.isVisible(), function);
  }

  private List<com.appian.dl.query.Column> convertColumns(List<Column> cColumns) {
    List<com.appian.dl.query.Column> dlColumns = new ArrayList<com.appian.dl.query.Column>();

    for (Column cColumn : cColumns) {
      dlColumns.add(convertColumn(cColumn));
    }

    return dlColumns;
  }

  private com.appian.dl.query.Column convertColumn(Column cColumn) {
    return QueryBuilderTools.Selector.column(cColumn.getField(), cColumn.getAlias(), cColumn.isVisible());
  }
}
