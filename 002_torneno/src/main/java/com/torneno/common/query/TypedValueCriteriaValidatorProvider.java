/*
 * Supplies the validators that check query criteria built over typed values. getFilterValidator
 * maps an operator's category to one of six singleton validators. Five of them describe what they
 * accept through a table from the left field's Type to the set of Types allowed for the right-hand
 * value. The tables are filled once in static initializers and shared by every caller. The range
 * validator adds a two-entry list check after the inherited check. Logical expressions may only
 * use AND or OR, and only LogicalExpression and Filter are listed as criteria types.
 */
package com.torneno.common.query;

import com.torneno.core.expr.portable.Type;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.type.TypedValue;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.HashMap;
import java.util.Map;

public class TypedValueCriteriaValidatorProvider implements CriteriaValidatorProvider {

    /**
     * Each returned validator is a shared static instance, so validators must not keep per-call
     * state. A null operator, or an operator whose category is null, makes the switch throw
     * NullPointerException.
     */
    @Override
    public FilterValidator getFilterValidator(FilterOperator filterOperator) {
        switch (filterOperator.getCategory()) {
            case NULLNESS:
                return FilterNullnessValidation.INSTANCE;
            case EQUATION:
                return FilterEqualityValidation.INSTANCE;
            case INEQUALITY:
                return FilterInequalityValidation.INSTANCE;
            case CONTAINMENT:
                return FilterContainmentValidation.INSTANCE;
            case RANGE:
                return FilterRangeValidation.INSTANCE;
            case WILDCARD:
                return FilterWildcardValidation.INSTANCE;
        }
        // Reached only for a category with no case above, so a new category needs a case here as
        // well as its own validator.
        throw new IllegalArgumentException("Invalid FilterOperator");
    }

    @Override
    public LogicalExpressionValidator getLogicalExpressionValidator() {
        return TypedValueLogicalExpressionValidator.INSTANCE;
    }

    @Override
    public ImmutableList<String> getValidOperators() {
        // Operator symbols come straight from FilterOperator, so the accepted operators follow
        // that type and nothing here filters them.
        return FilterOperator.getSymbols();
    }

    @Override
    public ImmutableList<Class> getValidCriteriaTypes() {
        // Returns the list built once in the static block below, and the same instance on every
        // call.
        return VALID_CRITERIA_TYPES;
    }

    /**
     * Declared after the getter but assigned during class initialization, so it is set before
     * getValidCriteriaTypes can run.
     */
    private static final ImmutableList<Class> VALID_CRITERIA_TYPES;

    static {
        final ImmutableList.Builder<Class> builder = new ImmutableList.Builder<>();

        // Order is LogicalExpression, then Filter; the built list keeps this order.
        builder.add(LogicalExpression.class, Filter.class);

        VALID_CRITERIA_TYPES = builder.build();
    }

    /**
     * An empty common parent for the category validators in this class, which lets them share one
     * base type here.
     */
    private abstract static class AbstractTypedValueFilterCategoryValidator extends AbstractFilterCategoryValidator {}

    /**
     * Singleton behind getLogicalExpressionValidator; the private constructor keeps INSTANCE the
     * only object.
     */
    protected static class TypedValueLogicalExpressionValidator implements LogicalExpressionValidator {
        private TypedValueLogicalExpressionValidator() {};

        private static final TypedValueLogicalExpressionValidator INSTANCE = new TypedValueLogicalExpressionValidator();

        /**
         * Only AND and OR are accepted as logical operators.
         */
        private static final LogicalOperator[] ops = { LogicalOperator.AND, LogicalOperator.OR };

        @Override
        public LogicalOperator[] getValidLogicalOperators() {
            return ops;
        }
    }

    /**
     * Handles null checks, which compare the field with no right-hand value.
     */
    protected static class FilterNullnessValidation extends AbstractTypedValueFilterCategoryValidator {

        private FilterNullnessValidation() {};

        private static final FilterNullnessValidation INSTANCE = new FilterNullnessValidation();

        @Override
        public Map getValidOperationsMap() {
            // There is no type table for this category, because validateOperation below is
            // overridden and never consults one.
            return null;
        }

        @Override
        public FilterOperatorCategory getFilterOperatorCategory() {
            return FilterOperatorCategory.NULLNESS;
        }

        /**
         * The empty override lets any left type and any right value pass, including a null right
         * value.
         */
        @Override
        public void validateOperation(String fieldDotNotation, Type leftType, FilterOperator filterOperator, TypedValue rightTypedValue) {
            // no value needs to be set on the right side.  So do nothing.
        }
    }

    protected static class FilterEqualityValidation extends AbstractTypedValueFilterCategoryValidator {

        private FilterEqualityValidation() {};

        private static final FilterEqualityValidation INSTANCE = new FilterEqualityValidation();

        /**
         * Key is the left field's Type and value is the set of right value Types allowed. For
         * example, an INTEGER field may equal an INTEGER, DOUBLE or INTEGER_KEY value, but a
         * DOUBLE field does not accept INTEGER_KEY. Each cross-type pair is listed both ways
         * (STRING with USERNAME, INTEGER with INTEGER_KEY), so both entries need the same change.
         */
        private static final HashMap<Type, ImmutableSet<Type>> validEqualityMap;

        static {
            validEqualityMap = new HashMap<>();
            validEqualityMap.put(Type.INTEGER, ImmutableSet.of(Type.INTEGER, Type.DOUBLE, Type.INTEGER_KEY));
            validEqualityMap.put(Type.DOUBLE, ImmutableSet.of(Type.INTEGER, Type.DOUBLE));
            validEqualityMap.put(Type.STRING, ImmutableSet.of(Type.STRING, Type.STRING_KEY, Type.USERNAME));
            validEqualityMap.put(Type.BOOLEAN, ImmutableSet.of(Type.BOOLEAN));
            validEqualityMap.put(Type.DATE, ImmutableSet.of(Type.DATE));
            validEqualityMap.put(Type.TIME, ImmutableSet.of(Type.TIME));
            validEqualityMap.put(Type.TIMESTAMP, ImmutableSet.of(Type.TIMESTAMP));
            validEqualityMap.put(Type.USERNAME, ImmutableSet.of(Type.STRING, Type.USERNAME));
            validEqualityMap.put(Type.USERID, ImmutableSet.of(Type.USERID));
            validEqualityMap.put(Type.INTERVAL_D_S, ImmutableSet.of(Type.INTERVAL_D_S));
            validEqualityMap.put(Type.INTEGER_KEY, ImmutableSet.of(Type.INTEGER_KEY, Type.INTEGER));
            validEqualityMap.put(Type.STRING_KEY, ImmutableSet.of(Type.STRING_KEY, Type.STRING));
        }


        @Override
        public Map getValidOperationsMap() {
            return validEqualityMap;
        }


        @Override
        public FilterOperatorCategory getFilterOperatorCategory() {
            return FilterOperatorCategory.EQUATION;
        }
    }

    protected static class FilterInequalityValidation extends AbstractTypedValueFilterCategoryValidator {

        private FilterInequalityValidation() {};

        private static final FilterInequalityValidation INSTANCE = new FilterInequalityValidation();

        /**
         * Same shape as the equality table but narrower, for ordered comparisons. BOOLEAN,
         * USERNAME, USERID and the key types have no entry, and STRING accepts only STRING.
         */
        private static final HashMap<Type, ImmutableSet<Type>> validInequalityMap;

        static {
            validInequalityMap = new HashMap<>();
            validInequalityMap.put(Type.INTEGER, ImmutableSet.of(Type.INTEGER, Type.DOUBLE));
            validInequalityMap.put(Type.DOUBLE, ImmutableSet.of(Type.INTEGER, Type.DOUBLE));
            validInequalityMap.put(Type.STRING, ImmutableSet.of(Type.STRING));
            validInequalityMap.put(Type.DATE, ImmutableSet.of(Type.DATE));
            validInequalityMap.put(Type.TIME, ImmutableSet.of(Type.TIME));
            validInequalityMap.put(Type.TIMESTAMP, ImmutableSet.of(Type.TIMESTAMP));
            validInequalityMap.put(Type.INTERVAL_D_S, ImmutableSet.of(Type.INTERVAL_D_S));
        }

        @Override
        public Map getValidOperationsMap() {
            return validInequalityMap;
        }

        @Override
        public FilterOperatorCategory getFilterOperatorCategory() {
            return FilterOperatorCategory.INEQUALITY;
        }
    }

    protected static class FilterRangeValidation extends AbstractTypedValueFilterCategoryValidator {

        private FilterRangeValidation() {};

        private static final FilterRangeValidation INSTANCE = new FilterRangeValidation();

        /**
         * Right-hand values are list Types that hold the range bounds. For example, an INTEGER
         * field accepts LIST_OF_INTEGER or LIST_OF_DOUBLE.
         */
        private static final HashMap<Type, ImmutableSet<Type>> validRangeMap;

        static {
            validRangeMap = new HashMap<>();
            validRangeMap.put(Type.INTEGER, ImmutableSet.of(Type.LIST_OF_INTEGER, Type.LIST_OF_DOUBLE));
            validRangeMap.put(Type.DOUBLE, ImmutableSet.of(Type.LIST_OF_INTEGER, Type.LIST_OF_DOUBLE));
            validRangeMap.put(Type.STRING, ImmutableSet.of(Type.LIST_OF_STRING));
            validRangeMap.put(Type.DATE, ImmutableSet.of(Type.LIST_OF_DATE));
            validRangeMap.put(Type.TIME, ImmutableSet.of(Type.LIST_OF_TIME));
            validRangeMap.put(Type.TIMESTAMP, ImmutableSet.of(Type.LIST_OF_TIMESTAMP));
            validRangeMap.put(Type.INTERVAL_D_S, ImmutableSet.of(Type.LIST_OF_INTERVAL_D_S));
        }

        @Override
        public Map getValidOperationsMap() {
            return validRangeMap;
        }

        @Override
        public FilterOperatorCategory getFilterOperatorCategory() {
            return FilterOperatorCategory.RANGE;
        }

        @Override
        public void validateOperation(String fieldDotNotation, Type leftType, FilterOperator filterOperator, TypedValue rightTypedValue) {
            // The inherited type check runs first, so a value of a wrong list Type is rejected
            // before the length is looked at.
            super.validateOperation(fieldDotNotation, leftType, filterOperator, rightTypedValue);
            // A non-list value fails with the same error code as a list of the wrong length.
            if(Type.getType(rightTypedValue.getInstanceType()).isListType()){
                // The cast treats a list-typed value as an Object array.
                final Object[] entries = (Object[]) rightTypedValue.getValue();
                // Exactly two entries are required: {1, 10} passes, while {1} or {1, 5, 10}
                // throws.
                if(entries.length != 2){
                    throw new AppianRuntimeException(ErrorCode.QUERY_VALIDATOR_FILTER_BETWEEN_INVALID_LIST);
                }
            } else {
                throw new AppianRuntimeException(ErrorCode.QUERY_VALIDATOR_FILTER_BETWEEN_INVALID_LIST);
            }
        }
    }

    protected static class FilterWildcardValidation extends AbstractTypedValueFilterCategoryValidator {
        private FilterWildcardValidation() {};

        private static final FilterWildcardValidation INSTANCE = new FilterWildcardValidation();

        // only support string for now.
        private static final HashMap<Type, ImmutableSet<Type>> validWildcardMap;

        static {
            validWildcardMap = new HashMap<>();
            // The single entry means any other left type has no row in this table.
            validWildcardMap.put(Type.STRING, ImmutableSet.of(Type.STRING));
        }

        @Override
        public Map getValidOperationsMap() {
            return validWildcardMap;
        }

        @Override
        public FilterOperatorCategory getFilterOperatorCategory() {
            return FilterOperatorCategory.WILDCARD;
        }
    }

    protected static class FilterContainmentValidation extends AbstractTypedValueFilterCategoryValidator {

        private FilterContainmentValidation() {};

        private static final FilterContainmentValidation INSTANCE = new FilterContainmentValidation();

        /**
         * Mirrors the equality table with each right Type replaced by its list Type. For example,
         * INTEGER becomes LIST_OF_INTEGER, LIST_OF_DOUBLE or LIST_OF_INTEGER_KEY. Unlike range, no
         * length check is added, so a list of any length passes here.
         */
        private static final HashMap<Type, ImmutableSet<Type>> validContainmentMap;

        static {
            validContainmentMap = new HashMap<>();
            validContainmentMap.put(Type.INTEGER, ImmutableSet.of(Type.LIST_OF_INTEGER, Type.LIST_OF_DOUBLE, Type.LIST_OF_INTEGER_KEY));
            validContainmentMap.put(Type.DOUBLE, ImmutableSet.of(Type.LIST_OF_INTEGER, Type.LIST_OF_DOUBLE));
            validContainmentMap.put(Type.STRING, ImmutableSet.of(Type.LIST_OF_STRING, Type.LIST_OF_STRING_KEY, Type.LIST_OF_USERNAME));
            validContainmentMap.put(Type.BOOLEAN, ImmutableSet.of(Type.LIST_OF_BOOLEAN));
            validContainmentMap.put(Type.DATE, ImmutableSet.of(Type.LIST_OF_DATE));
            validContainmentMap.put(Type.TIME, ImmutableSet.of(Type.LIST_OF_TIME));
            validContainmentMap.put(Type.TIMESTAMP, ImmutableSet.of(Type.LIST_OF_TIMESTAMP));
            validContainmentMap.put(Type.USERNAME, ImmutableSet.of(Type.LIST_OF_USERNAME, Type.LIST_OF_STRING));
            validContainmentMap.put(Type.USERID, ImmutableSet.of(Type.LIST_OF_USERID));
            validContainmentMap.put(Type.INTERVAL_D_S, ImmutableSet.of(Type.LIST_OF_INTERVAL_D_S));
            validContainmentMap.put(Type.INTEGER_KEY, ImmutableSet.of(Type.LIST_OF_INTEGER_KEY, Type.LIST_OF_INTEGER));
            validContainmentMap.put(Type.STRING_KEY, ImmutableSet.of(Type.LIST_OF_STRING_KEY, Type.LIST_OF_STRING));
        }

        @Override
        public Map getValidOperationsMap() {
            return validContainmentMap;
        }

        @Override
        public FilterOperatorCategory getFilterOperatorCategory() {
            return FilterOperatorCategory.CONTAINMENT;
        }
    }
}
