/*
 * Rebuilds a criteria tree while checking it, recursing through logical expressions. An expression
 * is rebuilt as a TypedValueLogicalExpression over its checked children. A filter is rebuilt as a
 * TypedValueFilter whose field name and value are resolved by the FilterPropertyValidator. Any
 * other accepted kind is returned unchanged. The provider supplies every rule: the allowed
 * criteria classes, the logical operators, the filter operator symbols, and the per-operator
 * FilterValidator that runs last on each rebuilt filter.
 */
package com.torneno.common.query;

import com.torneno.core.expr.portable.Type;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.type.TypedValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Checks the criteria of a query and returns them in the form the query runs with: each filter on
 * the field its name stands for and with its value worked out, each logical expression over the
 * checked conditions.
 */
public final class CriteriaValidator {
  /**
   * The private constructor keeps the class from being instantiated, so only its static methods
   * are used.
   */
  private CriteriaValidator() {
  }

  /**
   * Null criteria stay null.
   *
   * @throws AppianRuntimeException or IllegalArgumentException when the criteria break the rules
   */
  @SuppressWarnings("unchecked")
  public static Criteria validateCriteria(CriteriaValidatorProvider provider, FilterPropertyValidator propertyValidator,
      Criteria criteria) {
    if (criteria == null) {
      return null;
    }
    // The kind is checked first at every level, so an unsupported kind fails even when it is
    // nested inside an allowed expression.
    if (!isValidCriteriaType(provider, criteria)) {
      throw new IllegalArgumentException("Criteria of the kind " + criteria.getClass().getSimpleName() + " are not supported here");
    }
    if (criteria instanceof LogicalExpression) {
      LogicalExpression<?> expression = (LogicalExpression<?>) criteria;
      // The operator is checked before any child, so a bad operator fails without the children
      // being examined.
      if (!Arrays.asList(provider.getLogicalExpressionValidator().getValidLogicalOperators()).contains(expression.getOperator())) {
        throw new IllegalArgumentException("The logical operator " + expression.getOperator() + " is not supported here");
      }
      List<Criteria> conditions = new ArrayList<Criteria>();
      for (Criteria condition : expression.getConditions()) {
        // Each child is checked recursively. The first failure aborts the whole call, and a null
        // child stays null in the new list.
        conditions.add(validateCriteria(provider, propertyValidator, condition));
      }
      return new TypedValueLogicalExpression(expression.getOperator(), conditions);
    }
    if (criteria instanceof Filter) {
      return validateFilter(provider, propertyValidator, (Filter<TypedValue>) criteria);
    }
    // An accepted kind that is neither an expression nor a filter, such as a search, passes
    // through as given.
    return criteria;
  }

  private static boolean isValidCriteriaType(CriteriaValidatorProvider provider, Criteria criteria) {
    for (Class type : provider.getValidCriteriaTypes()) {
      // Uses isInstance, so a subclass of an allowed class is accepted too.
      if (type.isInstance(criteria)) {
        return true;
      }
    }
    return false;
  }

  private static Filter<TypedValue> validateFilter(CriteriaValidatorProvider provider, FilterPropertyValidator propertyValidator,
      Filter<TypedValue> filter) {
    // A field that is null, empty or only whitespace all fail here.
    if (StringUtils.isBlank(filter.getField())) {
      throw new AppianRuntimeException(ErrorCode.QUERY_VALIDATOR_FILTER_BLANK_FIELD_NAME);
    }
    FilterOperator operator = filter.getOperator();
    // A null operator gets the same exception as a symbol the provider does not list.
    if (operator == null || !provider.getValidOperators().contains(operator.getSymbol())) {
      throw new IllegalArgumentException("The filter operator " + (operator == null ? null : operator.getSymbol()) +
          " is not supported here");
    }
    // The field name is resolved first, and its definition then gives the type for the final
    // check. The value is computed from the original filter, and the operator's validator checks
    // the new filter carrying the resolved field.
    String field = propertyValidator.validateFieldName(filter.getField());
    Type fieldType = propertyValidator.validateFieldDefinitionForFilter(field);
    TypedValueFilter validated = new TypedValueFilter(field, operator, propertyValidator.getValue(filter));
    provider.getFilterValidator(operator).validate(validated, fieldType);
    return validated;
  }
}
