package com.torneno.common.query;

import com.google.common.collect.ImmutableList;

/**
 * The rules the criteria of a kind of query are checked by: the validator of each filter operator,
 * the logical operators, the operator symbols and the kinds of criteria it accepts.
 */
public interface CriteriaValidatorProvider {
  FilterValidator getFilterValidator(FilterOperator filterOperator);

  LogicalExpressionValidator getLogicalExpressionValidator();

  ImmutableList<String> getValidOperators();

  ImmutableList<Class> getValidCriteriaTypes();
}
