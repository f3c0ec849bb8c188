/*
 * Builds one query filter value from the keyword arguments field, operator and value. eval0
 * collects the three keywords and validates them in order: the field must be non-null, the
 * operator must be in the allowed set, and the value must suit the operator. It then rejects
 * record-id binding fields and wraps the value in a Variant inside a new query filter record. The
 * search operator is accepted only when the injected supplier returns true and the
 * evaluation-state flags of the current path permit it. Every validation error is raised through
 * resourceAppianInternalException, and the positional eval always throws.
 */
package com.torneno.core.expr.fn.convert;

import com.torneno.core.Constants;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.EvalState;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.exceptions.IssuedException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.fn.info.IsNullOrEmpty;
import com.torneno.core.expr.fn.sail.RichTextDisplayField;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.collections.ImmutableSet;
import com.torneno.core.monitoring.ReevaluationMetrics;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.tempo.util.FeatureContext;
import com.torneno.tracing.CloseableSpan;
import com.torneno.tracing.NoOpSafeTracer;
import com.torneno.tracing.SafeTracer;

import java.util.Collection;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The query filter function. It takes keyword arguments and returns a single queryFilter.
 */
public class QueryFilterAppianInternal extends PublicFunction {
  public static final String FN_NAME = "queryfilter_appian_internal";
  /**
   * Public resource key for the between-value error, so other code can raise or match the same
   * message.
   */
  public static final String INVALID_BETWEEN_VALUE_KEY = "sysrule.queryFilter.invalidBetweenValueParam";
  private static final long serialVersionUID = 1L;
  public static final String BETWEEN_OPERATOR = "between";
  public static final String SEMANTIC_SEARCH_OPERATOR = "search";
  /**
   * Evaluation-state flags that permit the search operator: at least one must be true on the
   * current path, or the placement check fails.
   */
  static final Collection<EvalState.Key<Value>> SEARCH_OPERATOR_ALLOW_LIST_STATES = ImmutableSet.ofArray(
      EvalState.generateNameKey("isInQueryRecordType"),
      EvalState.generateNameKey("isInGridFieldV1"),
      EvalState.generateNameKey("isInGridFieldV2"),
      EvalState.generateNameKey("isInGridFieldV3"));
  /**
   * Operators that take a value. Of these, only between has its value's shape checked, in
   * validateValueParam.
   */
  public static final Set<String> VALUE_OPERATORS = ImmutableSet.ofArray(
        "=", "<>", ">", ">=", "<", "<=", 
        BETWEEN_OPERATOR, "in", "not in",
        "starts with", "not starts with", "ends with", "not ends with", "includes", "not includes");
  /**
   * VALUE_OPERATORS plus "search". It is used only to build the operator set for when semantic
   * search is enabled.
   */
  public static final Set<String> VALUE_OPERATORS_WITH_SEARCH = ImmutableSet.ofCollection(Stream.of(
      VALUE_OPERATORS,
      ImmutableSet.ofArray(SEMANTIC_SEARCH_OPERATOR))
      .flatMap(Collection::stream)
      .collect(Collectors.toSet()));
  /**
   * For these operators the value must be null; a non-null value fails in validateValueParam.
   */
  public static final Set<String> NO_VALUE_OPERATORS = ImmutableSet.ofArray("is null", "not null");
  /**
   * The empty string is a valid operator, so a blank operator passes validation and only a null
   * operator is rejected.
   */
  public static final Set<String> EMPTY_OPERATORS = ImmutableSet.ofArray("");
  /**
   * The operator set used when the semantic-search supplier returns anything but TRUE.
   */
  private static final Set<String> VALID_OPERATORS = ImmutableSet.ofCollection(Stream.of(
      VALUE_OPERATORS,
      NO_VALUE_OPERATORS,
      EMPTY_OPERATORS)
      .flatMap(Collection::stream)
      .collect(Collectors.toSet()));
  private static final Set<String> VALID_OPERATORS_WITH_SEARCH = ImmutableSet.ofCollection(Stream.of(
      VALUE_OPERATORS_WITH_SEARCH,
      NO_VALUE_OPERATORS,
      EMPTY_OPERATORS)
      .flatMap(Collection::stream)
      .collect(Collectors.toSet()));
  
  /**
   * Field strings refused in eval0. They are compared exactly, so the match is case sensitive.
   */
  private static final Set<String> RECORD_ID_BINDING_STRINGS = ImmutableSet.ofArray(
      "rp!id",
      "rv!identifier");
  /**
   * Resolved on first use by getQueryFilterType and then reused by every instance.
   */
  private static Type queryFilterType = null;

  private final transient SafeTracer tracer;
  /**
   * Read on every operator validation, so the search operator follows the supplier's current
   * answer; a null answer counts as disabled.
   */
  private final transient Supplier<Boolean> isSemanticSearchEnabledFn;
  
  /**
   * The default instance uses a no-op tracer and has semantic search turned off.
   */
  public QueryFilterAppianInternal () {
    this(NoOpSafeTracer.INSTANCE, () -> false);
  }
  
  public QueryFilterAppianInternal(SafeTracer tracer, Supplier<Boolean> isSemanticSearchEnabledFn) {
    this.tracer = tracer;
    this.isSemanticSearchEnabledFn = isSemanticSearchEnabledFn;
  }

  private static Type getQueryFilterType() {
    if (queryFilterType == null) {
      queryFilterType = Type.getType(Constants.QUERY_FILTER_QNAME);
    }
    return queryFilterType;
  }

  @Override
  public boolean supportsKeywords() {
    return true;
  }

  private static void validateField(
      AppianScriptContext context,
      Value field,
      EvalPath evalPath) {
    // Rejects both a missing field keyword (null reference) and a supplied null value.
    if (field == null || field.isNull()) {
      throw resourceAppianInternalException(
          context,
          new Value[]{Type.STRING.valueOf("sysrule.queryFilter.nullFieldParam")},
          evalPath);
    }
  }
  
  /**
   * Returns the lowercased operator, which validateValueParam and the built filter use, so "IN" is
   * stored as "in".
   */
  private String validateOperator(
      AppianScriptContext context,
      Value operator,
      EvalPath evalPath) {
    if (operator == null || operator.isNull()) {
      throw resourceAppianInternalException(
          context,
          new Value[]{Type.STRING.valueOf("sysrule.queryFilter.nullOperatorParam")},
          evalPath);
    }
    final String lowercaseOperator = operator.toString(context).toLowerCase();
    // Membership is checked before placement, so an unknown operator reports the invalid-operator
    // message and never reaches the search placement checks.
    assertValidOperator(context, operator, evalPath);
    if (SEMANTIC_SEARCH_OPERATOR.equals(lowercaseOperator)) {
      assertSemanticSearchOperatorPlacement(context, evalPath);
    }
    return lowercaseOperator;
  }

  private void assertValidOperator(AppianScriptContext context, Value operator, EvalPath evalPath) {
    boolean isSearchOperatorAllowed = Boolean.TRUE.equals(isSemanticSearchEnabledFn.get());
    Set<String> validOperators;
    String errorMessageKey;
    
    if (isSearchOperatorAllowed) {
      validOperators = VALID_OPERATORS_WITH_SEARCH;
      errorMessageKey = "sysrule.queryFilter.invalidOperatorParamIncludingSearch";
    } else {
      validOperators = VALID_OPERATORS;
      errorMessageKey = "sysrule.queryFilter.invalidOperatorParam";
    }
   
    final String lowercaseOperator = operator.toString(context).toLowerCase();
    // Example: "Between" lowercases to "between" and passes, while "search" fails with the
    // non-search message key when the supplier is off.
    if (!validOperators.contains(lowercaseOperator)) {
      throw resourceAppianInternalException(
          context,
          new Value[]{Type.STRING.valueOf(errorMessageKey), operator},
          evalPath);
    }
    
  }

  /**
   * Check if the search operator should be allowed. 
   * - searching parent when in Related Record Type is not allowed
   * - other cases where queryFilter cannot be nested -> controlled by allow list
   * 
   * Encapsulated block in safe-tracer span for check duration
   */
  private void assertSemanticSearchOperatorPlacement(AppianScriptContext context, EvalPath evalPath) {
    // The span times both placement checks, and try-with-resources closes it even when a check
    // throws.
    try (final CloseableSpan span = tracer.createCloseableSpan("SearchFilterWithinQRTValidation")) {
      // A state key absent from the eval path counts as false.
      Predicate<EvalState.Key<Value>> getBooleanValueForEvalStateKey = k -> evalPath.getEvalState(k).orElse(Value.FALSE).booleanValue();
      // disallow usage from Related Record Type Data
      if (getBooleanValueForEvalStateKey.test(EvalState.generateNameKey("isInRelatedRecordData"))) {
        throw resourceAppianInternalException(
            context,
            new Value[] { Type.STRING.valueOf("sysrule.queryFilter.invalidSearchOperatorPlacement.relatedRecordData") },
            evalPath);
      }
      
      // allow only in expected Keys in allowlist
      if (SEARCH_OPERATOR_ALLOW_LIST_STATES.stream().noneMatch(getBooleanValueForEvalStateKey)) {
        throw resourceAppianInternalException(
            context,
            new Value[] { Type.STRING.valueOf("sysrule.queryFilter.invalidSearchOperatorPlacement") },
            evalPath);
      }
    }
  }

  /**
   * Returns true if valueParam is a 2-length array with non-null values, or null/empty
   */
  private static boolean isValidBetweenValue(Value valueParam) {
    // A between filter with a null or empty value is accepted.
    if (IsNullOrEmpty.isNullOrEmpty(valueParam)) {
      return true;
    }
    // Two shapes are accepted: a raw Object[] of length two, or a list-typed value of length two.
    // In both cases nullness is judged by the element type.
    Object betweenValue = valueParam.getValue();
    Type typeOf = valueParam.getType().typeOf();
    // Example: {1, 10} passes, while {1, null} and a three-element array fall through to false.
    if (betweenValue instanceof Object[] && ((Object[]) betweenValue).length == 2) {
      Object[] array = (Object[]) betweenValue;
      if (!typeOf.isNull(array[0]) && !typeOf.isNull(array[1])) {
        return true;
      }
    } else if (valueParam.getType().isListType() && valueParam.getLength() == 2
        && !typeOf.isNull(valueParam.getElementAt(0)) && !typeOf.isNull(valueParam.getElementAt(1))) {
      return true;
    }
    return false;
  }
     
  private static void validateValueParam (
      AppianScriptContext context,
      String lowercaseOperator,
      Value operator,
      Value valueParam,
      EvalPath evalPath) {
    // Only between and the no-value operators are checked; any other operator accepts any value,
    // including null.
    if (BETWEEN_OPERATOR.equals(lowercaseOperator)) {
      if (!isValidBetweenValue(valueParam)) {
        throw resourceAppianInternalException(
            context,
            new Value[]{Type.STRING.valueOf(INVALID_BETWEEN_VALUE_KEY), operator},
            evalPath);
      }
    } else if (NO_VALUE_OPERATORS.contains(lowercaseOperator)
        && valueParam != null && ! valueParam.isNull()) {
      // Example: "not null" with value 5 fails here, and the message names the lowercased
      // operator.
      throw resourceAppianInternalException(
          context,
          new Value[]{
              Type.STRING.valueOf("sysrule.queryFilter.nonNullValueParam"),
              Type.STRING.valueOf(lowercaseOperator)},
          evalPath);
    }
  }
    
  private static Value queryFilter(
      String fieldString,
      String lowercaseOperator,
      Value valueParam,
      AppianScriptContext context) {
    Variant queryValue = null;
    // A Variant argument is stored as-is, without rewrapping.
    if (valueParam instanceof Variant) {
      queryValue = (Variant)valueParam;
    } else {
      // A null value is stored as an empty-string Variant, so the filter's value field is never a
      // null reference.
      if (valueParam == null || valueParam.isNull()) {
        valueParam = Type.STRING.valueOf("");
        queryValue = new Variant(valueParam);
      } else if (Type.LIST_OF_NULL.equals(valueParam.getType())) {
        // A list-of-null value is cast to a list of strings before wrapping, so the stored list
        // has string elements.
        queryValue = new Variant(Type.LIST_OF_STRING.cast(valueParam, context));
      } else {
        queryValue = new Variant(valueParam);
      }
    }
    // Positional fields of the query filter type: the negation is always empty here, and the last
    // entry is always BOOLEAN_TRUE.
    Object[] queryFilterFields = new Object[] {
        fieldString,   //fieldName
        lowercaseOperator,   //fieldOperator
        "",   //negation
        queryValue,   //fieldValue
        Constants.BOOLEAN_TRUE};
    return getQueryFilterType().valueOf(queryFilterFields);
  }
 
  @Override
  public Value eval0(
      EvalPath evalPath, 
      final String[] keywords,
      final Value[] value,
      final AppianScriptContext context) {
    final ReevaluationMetrics reevaluationMetrics = context.getExpressionEnvironment().getReevaluationMetrics();
    // Started before the try block so the finally block always has a matching stop.
    reevaluationMetrics.start(ReevaluationMetrics.Kind.BODY);
    // Paired with FeatureContext.endMethod in the finally block, so the context is closed on both
    // return and throw.
    FeatureContext.beginMethod(QueryFilterAppianInternal.class, "eval");       // init. FeatureContext
    try {
      check(value, 0);
      Value field = null;
      Value operator = null;
      Value valueParam = null;
      // keywords and value are parallel arrays. A repeated keyword overwrites the earlier one, and
      // an unknown keyword throws a plain ExpressionRuntimeException, not a resource error.
      for (int i = 0, length = keywords.length; i < length; i++) {
        final String keyword = keywords[i];
        final Value v = value[i].getRuntimeValue();  // Runtime values only please, thank you.
        if ("field".equals(keyword)) {
          field = v;
        } else if ("operator".equals(keyword))  {
          operator = v;
        } else if ("value".equals(keyword)) {
          valueParam = v;
        } else {
          throw new ExpressionRuntimeException("Invalid keyword: " + keyword);
        }
      }
      // Validation runs field, then operator, then value, so only the first problem found is
      // reported.
      validateField(context, field, evalPath);
      String lowercaseOperator = validateOperator(context, operator, evalPath);
      validateValueParam(context, lowercaseOperator, operator, valueParam, evalPath);
      
      // after validation
      final String fieldString = field.toString(context);
      // Runs after validation, so field is known to be non-null here.
      if (RECORD_ID_BINDING_STRINGS.contains(fieldString)) {
        throw resourceAppianInternalException(
            context,
            new Value[] {Type.STRING.valueOf("sysrule.queryFilter.rpidFieldParam")},
            evalPath);
      }

      return queryFilter(fieldString, lowercaseOperator, valueParam, context);
    } finally {
      FeatureContext.endMethod();
      reevaluationMetrics.stop(ReevaluationMetrics.Kind.BODY);
    }
  }
  
  
  /**
   * Public so other functions can raise query-filter errors the same way. It returns the exception
   * and leaves the throwing to the caller.
   */
  public static IssuedException resourceAppianInternalException(
      AppianScriptContext context,
      Value[] params,
      EvalPath evalPath) {
    return RichTextDisplayField.resourceAppianInternalException(context, params, evalPath);
  }
  
  @Override
  public Value eval(final EvalPath evalPath, final Value[] value, final AppianScriptContext context) {
    // Only keyword calls are supported, so the positional path always reports keywords mixed with
    // non-keywords.
    throw new ExpressionRuntimeException(ErrorCode.KEYWORD_MIXED_WITH_NON_KEYWORD, name);
  }
}
