package com.torneno.ag;

import com.torneno.common.query.TypedValueCriteriaValidatorProvider;

/**
 * The validators of the criteria of a user query: the filters and logical expressions of a query
 * of typed values.
 */
public class UserQueryCriteriaValidatorProvider extends TypedValueCriteriaValidatorProvider {

  protected UserQueryCriteriaValidatorProvider() {
    super();
  }
}
