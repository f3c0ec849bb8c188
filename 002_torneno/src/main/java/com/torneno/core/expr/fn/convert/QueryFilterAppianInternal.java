/*
 * Builds a query Filter value from the keyword arguments field, operator and value. eval0 collects
 * the keywords and validates them in order: field, then operator, then value against that
 * operator. It then rejects the field rp!id, and queryFilter wraps the value in a Variant and
 * builds the Filter through a lazily cached type. Validation errors are raised as IssuedExceptions
 * that carry resource keys. A positional call through eval always throws.
 */
package com.torneno.core.expr.fn.convert;

import com.torneno.common.query.Filter;
import com.torneno.core.Constants;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.IssuedException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.sail.RichTextDisplayField;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.sail.ReevaluationMetrics;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.tempo.util.FeatureContext;
import com.google.common.collect.ImmutableSet;

import java.lang.reflect.Array;

public class QueryFilterAppianInternal extends Function implements Constants {

  private static final long serialVersionUID = 1L;
  private static final Class LOG_CLASS = QueryFilterAppianInternal.class;
  private static final String BETWEEN_OPERATOR = "between";
  /**
   * The empty-string operator is valid but belongs to neither list below, so it accepts any value
   * or none.
   */
  private static final String[] validOperators = { "=", "<>",
                                                   ">", ">=",
                                                   "<", "<=",
                                                   "between", "in",
                                                   "not in", "starts with",
                                                   "not starts with", "ends with",
                                                   "not ends with", "includes",
                                                   "not includes", "is null",
                                                   "not null", "" };
  /**
   * Every valid operator except "is null", "not null" and the empty string must be given a
   * non-null value.
   */
  private static final String[] requireValueOperators = { "=", "<>",
                                                          ">", ">=",
                                                          "<", "<=",
                                                          "between", "in",
                                                          "not in", "starts with",
                                                          "not starts with", "ends with",
                                                          "not ends with", "includes",
                                                          "not includes" };
  /**
   * These operators must be given no value or a null value.
   */
  private static final String[] noValueOperators = { "is null", "not null" };

  private static final ImmutableSet<String> VALID_OPERATORS = ImmutableSet.copyOf(validOperators);
  private static final ImmutableSet<String> REQUIRE_VALUE_OPERATORS = ImmutableSet.copyOf(requireValueOperators);
  private static final ImmutableSet<String> NO_VALUE_OPERATORS = ImmutableSet.copyOf(noValueOperators);

  // Field name that is rejected as a filter field
  private static final String RP_ID = "rp!id";

  /**
   * Looked up on the first call to getQueryFilterType and then reused.
   */
  private static Type queryFilterType = null;

  private static Type getQueryFilterType() {
    if (queryFilterType == null) {
      queryFilterType = Type.getType(Filter.QNAME);
    }
    return queryFilterType;
  }

  @Override
  public boolean supportsKeywords() {
      return true;
  }

  private static void validateField(AppianScriptContext context, Value field) {
    if (field == null || field.isNull()) {
      throw resourceAppianInternalException(context, new Value[] { Type.STRING.valueOf("sysrule.queryFilter.nullFieldParam")});
    }
  }

  private static String validateOperator(AppianScriptContext context, Value operator) {
    if (operator == null || operator.isNull()) {
      throw resourceAppianInternalException(context, new Value[] { Type.STRING.valueOf("sysrule.queryFilter.nullOperatorParam")});
    }

    // Lowercasing makes "IS NULL" match. The error message shows the operator as given, while the
    // filter gets the lowercased form.
    String lowercaseOperator = operator.toString(context).toLowerCase();
    if (!VALID_OPERATORS.contains(lowercaseOperator)) {
      throw resourceAppianInternalException(context, new Value[] { Type.STRING.valueOf("sysrule.queryFilter.invalidOperatorParam"), operator });
    }

    return lowercaseOperator;
  }

  // special case of between operator, must be a list of 2 non null elements
  private static boolean validateBetween(Value valueParam) {
    boolean valid = false;
    Object betweenValue = valueParam.getValue();
    if (betweenValue != null) {
      Type typeOf = valueParam.getType().typeOf();
      // Two shapes are accepted: an Object array, or another list-typed array read by reflection.
      // Each must have exactly two elements that are non-null for the item type, so {1, null}
      // fails.
      if (betweenValue instanceof Object[] && (((Object[]) betweenValue).length) == 2) {
        Object[] array = (Object[])betweenValue;
        valid = !typeOf.isNull(array[0]) && !typeOf.isNull(array[1]);
      } else if (valueParam.getType().isListType() && Array.getLength(betweenValue) == 2) {
        valid = !typeOf.isNull(Array.get(betweenValue, 0)) && !typeOf.isNull(Array.get(betweenValue, 1));
      }
    }
    return valid;
  }

  // The between operator has a few edge cases to validate. Otherwise, the following lists of operators
  // either require a value argument or must not be given one.
  private static void validateValueParam(AppianScriptContext context, String lowercaseOperator, Value operator, Value valueParam) {

    // "between" is also in REQUIRE_VALUE_OPERATORS, so the null check below runs after it, but a
    // valid range has already passed it.
    if (BETWEEN_OPERATOR.equals(lowercaseOperator)) {
      boolean valid = false;
      if (valueParam != null) {
        valid = validateBetween(valueParam);
      }
      if (!valid) {
        throw resourceAppianInternalException(context, new Value[] { Type.STRING.valueOf("sysrule.queryFilter.invalidBetweenValueParam"), operator });
      }
    } else if (NO_VALUE_OPERATORS.contains(lowercaseOperator) && valueParam != null && !valueParam.isNull()) {
      throw resourceAppianInternalException(context, new Value[] { Type.STRING.valueOf("sysrule.queryFilter.nonNullValueParam"), Type
            .STRING.valueOf(lowercaseOperator) });
    }

    if (REQUIRE_VALUE_OPERATORS.contains(lowercaseOperator)) {
      if (valueParam == null || valueParam.isNull()) {
        throw resourceAppianInternalException(context, new Value[] { Type.STRING.valueOf("sysrule.queryFilter.nullValueParam"), Type
                .STRING.valueOf(lowercaseOperator) });
      }
    }
  }

  private static Value queryFilter(String fieldString, String lowercaseOperator, Value valueParam, AppianScriptContext context) {
    Variant queryValue = null;
    // A Variant value passes through unchanged. A missing or null value becomes a Variant of an
    // empty string, so every filter carries a value, for example with "is null".
    if (valueParam instanceof Variant) {
      queryValue = (Variant) valueParam;
    } else if(valueParam == null || valueParam.isNull()) {
      queryValue = new Variant(Type.STRING.valueOf(""));
    } else {
      // A list of nulls is turned into a list of strings before it is wrapped.
      if (Type.LIST_OF_NULL.equals(valueParam.getType())) {
        // A list of null is converted to a list of string for query filters
        queryValue = new Variant(Type.LIST_OF_STRING.cast(valueParam, context));
      } else {
        queryValue = new Variant(valueParam);
      }
    }

    // the third field is always ""
    Object[] queryFilterFields = { fieldString, lowercaseOperator, "", queryValue };
    return getQueryFilterType().valueOf(queryFilterFields);
  }

  @Override
  public Value eval0(EvalPath evalPath, String[] keywords, Value[] value, AppianScriptContext context) {
    ReevaluationMetrics.start(ReevaluationMetrics.Kind.BODY);
    check(value, 0);
    // Paired with endMethod in the finally block, so every exit from the try, including thrown
    // validation errors, closes it.
    FeatureContext.beginMethod(LOG_CLASS, "eval");
    try {
      Value field = null;
      Value operator = null;
      Value valueParam = null;

      int length = keywords.length;
      // Keywords and values are parallel arrays. A repeated keyword keeps its last value, and an
      // unknown keyword fails at once.
      for (int i = 0; i < length; i++) {
        String keyword = keywords[i];
        Value v = value[i].getRuntimeValue();

        if ("field".equals(keyword)) {
          field = v;
        } else if ("operator".equals(keyword)) {
          operator = v;
        } else if ("value".equals(keyword)) {
          valueParam = v;
        } else {
          throw new ExpressionRuntimeException("Invalid keyword: " + keyword);
        }
      }

      // The field is checked first, and the operator before the value, because the value rules
      // depend on the lowercased operator.
      validateField(context, field);
      String lowercaseOperator = validateOperator(context, operator);
      validateValueParam(context, lowercaseOperator, operator, valueParam);

      String fieldString = field.toString(context);
      // The comparison is exact and case-sensitive, and it runs only after all other validation
      // has passed.
      if (RP_ID.equals(fieldString)) {
        throw resourceAppianInternalException(context, new Value[] { Type.STRING.valueOf("sysrule.queryFilter.rpidFieldParam")});
      }

      return queryFilter(fieldString, lowercaseOperator, valueParam, context);
    } finally {
      FeatureContext.endMethod();
      ReevaluationMetrics.stop(ReevaluationMetrics.Kind.BODY);
    }
  }

  public static IssuedException resourceAppianInternalException(AppianScriptContext context, Value[] params)
  {
    return RichTextDisplayField.resourceAppianInternalException(context, params);
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    throw new ExpressionRuntimeException(ErrorCode.KEYWORD_MIXED_WITH_NON_KEYWORD, new Object[] { name });
  }
}
