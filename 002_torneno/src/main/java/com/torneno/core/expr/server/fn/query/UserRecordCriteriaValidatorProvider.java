/*
 * Supplies one shared provider for user record criteria that returns the same filter validator for
 * every operator. That validator does nothing in validate and reports no operator category.
 * Behaviour not overridden here is inherited from the user query provider. The instance is created
 * eagerly and exposed through getInstance, and the private constructor prevents others.
 */
package com.torneno.core.expr.server.fn.query;

import com.torneno.ag.UserQueryCriteriaValidatorProvider;
import com.torneno.common.query.Filter;
import com.torneno.common.query.FilterOperator;
import com.torneno.common.query.FilterOperatorCategory;
import com.torneno.common.query.FilterValidator;
import com.torneno.core.expr.portable.Type;
import com.torneno.suiteapi.type.TypedValue;

public class UserRecordCriteriaValidatorProvider extends UserQueryCriteriaValidatorProvider {

  private static final UserRecordCriteriaValidatorProvider userRecordCriteriaValidatorProvider = new UserRecordCriteriaValidatorProvider();

  public static UserRecordCriteriaValidatorProvider getInstance() {
    return userRecordCriteriaValidatorProvider;
  }

  private UserRecordCriteriaValidatorProvider() {
    super();
  }

  @Override
  public FilterValidator getFilterValidator(FilterOperator filterOperator) {
    // The operator argument is ignored, so every operator gets the same validator.
    return UserRecordFilterValidator.INSTANCE;
  }

  /**
   * Validator of individual Filter instances as parsed from the QueryUserRecord Query
   */
  private static class UserRecordFilterValidator implements FilterValidator {

    /**
     * A single shared instance serves all filters, since the validator holds no state.
     */
    private static UserRecordFilterValidator INSTANCE = new UserRecordFilterValidator();

    @Override
    public void validate(Filter<TypedValue> criteria, Type fieldType) {
      // accepts every filter
    }

    @Override
    public FilterOperatorCategory getFilterOperatorCategory() {
      // No category is returned for any filter.
      return null;
    }


  }
}
