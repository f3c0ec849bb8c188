/*
 * Supplies criteria validation for user-record queries as a single shared instance. For every
 * filter operator it returns the same validator, which accepts every filter and reports no
 * operator category. All other behaviour is inherited from the user query criteria provider.
 */
package com.torneno.core.expr.fn.query;

import com.torneno.ag.UserQueryCriteriaValidatorProvider;
import com.torneno.common.query.Filter;
import com.torneno.common.query.FilterOperator;
import com.torneno.common.query.FilterOperatorCategory;
import com.torneno.common.query.FilterValidator;
import com.torneno.core.expr.portable.Type;
import com.torneno.suiteapi.type.TypedValue;

public class UserRecordCriteriaValidatorProvider extends UserQueryCriteriaValidatorProvider {
    /**
     * Created eagerly when the class loads. Together with the private constructor, this keeps
     * getInstance returning one shared instance.
     */
    private final static UserRecordCriteriaValidatorProvider userRecordCriteriaValidatorProvider = new UserRecordCriteriaValidatorProvider();

    public static UserRecordCriteriaValidatorProvider getInstance() {
        return userRecordCriteriaValidatorProvider;
    }

    private UserRecordCriteriaValidatorProvider() {
    }
    
    /**
     * Returns the same no-op validator for every filter operator.
     * @see com.torneno.ag.UserQueryCriteriaValidatorProvider#getFilterValidator(com.torneno.common.query.FilterOperator)
     */
    @Override
    public FilterValidator getFilterValidator(FilterOperator filterOperator) {
        return UserRecordFilterValidator.INSTANCE;
    }

    /**
     * Filter validator that performs no checks and has no operator category.
     */
    private static class UserRecordFilterValidator implements FilterValidator{
        private static UserRecordFilterValidator INSTANCE = new UserRecordFilterValidator();

        @Override
        public FilterOperatorCategory getFilterOperatorCategory() {
            // No operator category is reported for any operator.
            return null;
        }

        @Override
        public void validate(Filter<TypedValue> criteria, Type fieldType) {
            // Accepts every filter regardless of its value or the field type.
            return;
        }
    }
}
