/*
 * Formats one number or a list of numbers as currency text for a required code, through the
 * localization environment. eval reads each argument by its position in CurrencyParams, then
 * validates it and applies a default. It then casts the value argument to a list of doubles,
 * records usage metrics and formats each element. Text and big-rational inputs are formatted from
 * BigDecimal values instead of the double cast. The output is one string or a list of strings,
 * depending on whether the original value argument was a list.
 */
package com.torneno.core.expr.fn.currency;

import com.torneno.common.monitoring.ProductMetricsRecorder;
import com.torneno.core.Localization;
import com.torneno.core.Localization.CurrencyFormatParams;
import com.torneno.core.Localization.IndicatorAlignmentParams;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.sail.UiSourceBindings;
import com.torneno.core.type.TypeCastException;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Also registers keyword names and offers the allowed choices for the format and
 * indicatorAlignment inputs through getEnumSuggestionsForRuleInput.
 */
public class CurrencyWithISO extends PublicFunction {

  public static final String FN_NAME = "currency";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  /**
   * Product metric key prefixes; the ISO code or enum name is appended, e.g.
   * "currency.format.CODE".
   */
  static final String ISOCODE_METRICS_KEY_PREFIX = "currency.isoCode.";
  static final String FORMAT_METRICS_KEY_PREFIX = "currency.format.";
  static final String NULL_VALUE_KEY_PREFIX = "currency.nullValue";
  /**
   * A format string rather than a prefix: %s receives the format name, e.g.
   * "currency.nullValue.format.SYMBOL".
   */
  static final String NULL_VALUE_FORMAT_KEY_PREFIX = NULL_VALUE_KEY_PREFIX + ".format.%s";
  static final String INDICATOR_ALIGNMENT_METRICS_KEY_PREFIX = "currency.indicatorAlignment.";

  private static final int DECIMAL_MAX_LIMIT = 17;
  private static final int DECIMAL_MIN_LIMIT = -17;
  /**
   * Keys are lowercase because getEnumSuggestionsForRuleInput lowercases its keyword, so any
   * casing of a keyword matches.
   */
  private final Map<String, List<String>> ruleInputToEnumSuggestions = new HashMap<>();

  /**
   * Declaration order is the positional argument order. Each constant's ordinal indexes the
   * argument array and the keyword list, so reordering constants changes which argument each one
   * reads. The type is the cast target in getParamValue and the list check in validateNotListType.
   */
  private enum CurrencyParams {
    ISOCODE("isoCode", Type.STRING), VALUE("value", Type.LIST_OF_DOUBLE), DECIMALPLACES("decimalPlaces",
        Type.INTEGER), SHOW_SEPARATORS("showSeparators", Type.BOOLEAN), FORMAT("format", Type.STRING), INDICATOR_ALIGNMENT("indicatorAlignment", Type.STRING);

    String paramKey;
    Type type;

    CurrencyParams(String paramKey, Type type) {
      this.paramKey = paramKey;
      this.type = type;
    }

    public String getKeyWord() {
      return paramKey;
    }

    public Type getType() {
      return type;
    }
  }

  public CurrencyWithISO() {
    super();
    // Keywords are registered in enum order, which keeps keyword names aligned with argument
    // positions.
    setKeywords(Arrays.stream(CurrencyParams.values()).map(CurrencyParams::getKeyWord).toArray(String[]::new));

    ruleInputToEnumSuggestions.put("format", Arrays.asList("LOCALE", "CODE", "SYMBOL"));
    ruleInputToEnumSuggestions.put("indicatoralignment", Arrays.asList("LOCALE", "START", "END"));
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    // Between one and six arguments are accepted; only the ISO code is required.
    check(value, 1, CurrencyParams.values().length);
    // Records a dependency on the client locale binding, since the locale chosen below shapes the
    // output.
    evalPath.propagateDiscoveryOfNewDependency(UiSourceBindings.ENV_CLIENT_LOCALE);

    // Options are validated before the value is read, so a bad option fails even when the value is
    // null.
    final String code = getIsoCode(value);
    final Integer decimalPlaces = getDecimalPlaces(value, context);
    final boolean showSeparators = getShowSeparators(value, context);
    final CurrencyFormatParams format = getCurrencyFormat(value, context);
    final IndicatorAlignmentParams indicatorAlignment = getIndicatorAlignment(value, context);

    final Value currencyDoubleValue = getParamValue(value, context, CurrencyParams.VALUE);
    // Read from the raw argument because the cast always yields a list of doubles. A scalar 5
    // becomes a one-element list, and this flag keeps the output a single string.
    final boolean wasOriginallyList = !Value.isNull(currencyDoubleValue) && value[CurrencyParams.VALUE.ordinal()].getType().isListType();
    final Double[] doubleArray = (Double[]) currencyDoubleValue.getValue();
    // Metrics are recorded before any formatting, for both null and non-null values.
    logMetrics(!Value.isNull(currencyDoubleValue), code, format, indicatorAlignment, context);

    final Localization localizationEnvironment = context.getExpressionEnvironment().getLocalization();
    final Locale locale = localizationEnvironment.getLocale(context);

    // Read as null || (empty && !list). A missing value, or an empty non-list, formats null into
    // one string; an empty list formats null into a one-element list.
    if (doubleArray == null || doubleArray.length == 0 && !wasOriginallyList) {
      return Type.STRING.valueOf(localizationEnvironment.formatCurrency(null, code, decimalPlaces, showSeparators, format, locale, indicatorAlignment));
    } else if (doubleArray.length == 0 && wasOriginallyList) {
      return Type.LIST_OF_STRING.valueOf(new String[] {localizationEnvironment.formatCurrency(null, code, decimalPlaces, showSeparators, format, locale, indicatorAlignment)});
    } else {
      String[] result = new String[doubleArray.length];
      Number[] numberArray = new Number[doubleArray.length];
      Value currencyValue = value[CurrencyParams.VALUE.ordinal()];
      Type currencyValueType = currencyValue.getType();


      // Each variant element is converted separately, because one list can mix element types.
      if(Type.LIST_OF_VARIANT.equals(currencyValueType)) {
        Variant[] variantValues = (Variant[]) currencyValue.getValue();
        numberArray = getNumberArrayFromVariantValues(variantValues, context);
      }
      else if(Type.LIST_OF_STRING.equals(currencyValueType) || Type.STRING.equals(currencyValueType) || Type.LIST_OF_BIG_RATIONAL.equals(currencyValueType) || Type.BIG_RATIONAL.equals(currencyValueType)) {
        Value castVal = Type.LIST_OF_BIG_RATIONAL.cast(currencyValue, context.getSession());
        numberArray = ((BigDecimal[]) castVal.getValue());
      }
      else {
        // Any other numeric type reuses the double cast.
        numberArray = doubleArray;
      }

      // Null elements are passed to formatCurrency unchanged.
      for (int index = 0; index < numberArray.length; index++) {
        result[index] = localizationEnvironment.formatCurrency(numberArray[index], code, decimalPlaces, showSeparators, format, locale, indicatorAlignment);
      }

      if (wasOriginallyList) {
        return Type.LIST_OF_STRING.valueOf(result);
      } else {
        // A non-list argument returns only the text of its first element.
        return Type.STRING.valueOf(result[0]);
      }
    }
  }

  /**
   * Converts each non-null element: text and big rational become BigDecimal, anything else becomes
   * Double. Null elements leave a null slot, which keeps indexes aligned with the input.
   */
  private static Number[] getNumberArrayFromVariantValues(Variant[] variantValues, AppianScriptContext context)
  {
    Number[] numberArray = new Number[variantValues.length];

    for (int index = 0; index < variantValues.length; index++)
    {
      Value variantValue = variantValues[index];
      if (!Value.isNull(variantValue))
      {

        if (Type.STRING.equals(variantValue.getType()) || Type.BIG_RATIONAL.equals(variantValue.getType()))
        {
          Value castVal = Type.BIG_RATIONAL.cast(variantValue, context.getSession());
          numberArray[index] = (BigDecimal) castVal.getValue();
        }
        else
        {
          Value castVal = Type.DOUBLE.cast(variantValue, context.getSession());
          numberArray[index] = (Double) castVal.getValue();
        }
      }
    }
    return numberArray;
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }

  /**
   * Rejects a list for a scalar parameter before casting, reporting a cast error that names the
   * keyword and uses the raw argument text.
   */
  private void validateNotListType(Value value, CurrencyParams params) {
    if (!params.getType().isListType() && value.getType().isListType()) {
      throw new AppianRuntimeException(ErrorCode.CURRENCY_PARAMS_CAST_ERROR, params.getKeyWord(), params.type, value.toString());
    }
  }

  /**
   * Returns the NULL type's null value when the argument is absent or null. Otherwise it casts to
   * the parameter's type and rethrows a TypeCastException as a currency cast error naming the
   * keyword and both types.
   */
  private Value getParamValue(Value[] value, AppianScriptContext context, CurrencyParams param) {
    Value result = Type.NULL.nullValue();
    if (value.length > param.ordinal() && !Value.isNull(value[param.ordinal()])) {
      result = value[param.ordinal()];
      try {
        result = param.getType().cast(value[param.ordinal()], context.getSession());
      } catch (TypeCastException e) {
        throw new AppianRuntimeException(e, ErrorCode.CURRENCY_PARAMS_CAST_ERROR, param.getKeyWord(), e.getToType(), e.getFromType());
      }
    }
    return result;
  }

  /**
   * The code is required and must be a single value. It is taken as the argument's text without
   * casting, and no other check happens here.
   */
  private String getIsoCode(Value[] value) {
    Value codeValue = null;
    if (value.length > CurrencyParams.ISOCODE.ordinal()) {
      codeValue = value[CurrencyParams.ISOCODE.ordinal()];
    }

    if (Value.isNull(codeValue)) {
      throw new AppianRuntimeException(ErrorCode.CODE_PARAM_NULL);
    }

    if (codeValue.getType().isListType()) {
      throw new AppianRuntimeException(ErrorCode.CURRENCY_INVALID_CODE_ERROR, codeValue.toString());
    }

    return codeValue.toString();
  }

  /**
   * Returns null when the argument is absent or null; lists are rejected before the integer cast.
   */
  private Integer getDecimalPlaces(Value[] value, AppianScriptContext context) {
    if (value.length > CurrencyParams.DECIMALPLACES.ordinal() && !Value.isNull(value[CurrencyParams.DECIMALPLACES.ordinal()])) {
      Value decimalPlacesValue = value[CurrencyParams.DECIMALPLACES.ordinal()];
      validateNotListType(decimalPlacesValue, CurrencyParams.DECIMALPLACES);
      Value<Integer> decimalPlacesValueAsInt = getParamValue(value, context, CurrencyParams.DECIMALPLACES);
      Integer decimalPlaces = decimalPlacesValueAsInt.getValue();
      // A null or Integer.MIN_VALUE result after the cast is reported as a cast error carrying the
      // raw argument text.
      if (decimalPlaces == null || Integer.MIN_VALUE == decimalPlaces) {
        throw new AppianRuntimeException(ErrorCode.CURRENCY_PARAMS_CAST_ERROR, CurrencyParams.DECIMALPLACES.getKeyWord(), CurrencyParams.DECIMALPLACES.getType(), decimalPlacesValue.toString());
      }
      // Accepted range is -17 to 17.
      if (decimalPlaces > DECIMAL_MAX_LIMIT || decimalPlaces < DECIMAL_MIN_LIMIT) {
        // For example, 18 or -18 fails here.
        throw new AppianRuntimeException(ErrorCode.DECIMAL_VALUE_LIMIT_EXCEED);
      }
      return decimalPlaces;
    }
    return null;
  }

  /**
   * Defaults to true when absent or null; lists are rejected before the boolean cast.
   */
  private boolean getShowSeparators(Value[] value, AppianScriptContext context) {
    if (value.length > CurrencyParams.SHOW_SEPARATORS.ordinal() && !Value.isNull(value[CurrencyParams.SHOW_SEPARATORS.ordinal()])) {
      Value showSeparatorsValue = value[CurrencyParams.SHOW_SEPARATORS.ordinal()];
      validateNotListType(showSeparatorsValue, CurrencyParams.SHOW_SEPARATORS);
      return getParamValue(value, context, CurrencyParams.SHOW_SEPARATORS).booleanValue();
    }
    return true;
  }

  /**
   * The format must already be text, with no cast: a list gives the invalid-value error and any
   * other type gives the invalid-type error. Empty text means LOCALE. Any other text must match a
   * constant name exactly because Enum.valueOf is case-sensitive, so "code" fails while "CODE"
   * works.
   */
  private CurrencyFormatParams getCurrencyFormat(Value[] value, AppianScriptContext context) {
    if (value.length > CurrencyParams.FORMAT.ordinal() && !Value.isNull(value[CurrencyParams.FORMAT.ordinal()])) {
      Value formatValue = value[CurrencyParams.FORMAT.ordinal()];
      String format = formatValue.toString();
      if (!Type.STRING.equals(formatValue.getType())) {
        if (formatValue.getType().isListType()) {
          throw new AppianRuntimeException(ErrorCode.CURRENCY_INVALID_FORMAT_VALUE_ERROR, format);
        } else {
          throw new AppianRuntimeException(ErrorCode.CURRENCY_INVALID_FORMAT_TYPE_ERROR, format);
        }
      }
      if (format.isEmpty()) {
        return CurrencyFormatParams.LOCALE;
      }
      try {
        return CurrencyFormatParams.valueOf(format);
      } catch (IllegalArgumentException e) {
        throw new AppianRuntimeException(ErrorCode.CURRENCY_INVALID_FORMAT_VALUE_ERROR, format);
      }
    }
    return CurrencyFormatParams.LOCALE;
  }

  /**
   * Follows the same rules as getCurrencyFormat, using the alignment error codes and LOCALE as the
   * default.
   */
  private IndicatorAlignmentParams getIndicatorAlignment(Value[] value, AppianScriptContext context) {
    if (value.length > CurrencyParams.INDICATOR_ALIGNMENT.ordinal() && !Value.isNull(value[CurrencyParams.INDICATOR_ALIGNMENT.ordinal()])) {
      Value alignmentValue = value[CurrencyParams.INDICATOR_ALIGNMENT.ordinal()];
      String indicatorAlignment = alignmentValue.toString();
      if (!Type.STRING.equals(alignmentValue.getType())) {
        if (alignmentValue.getType().isListType()) {
          throw new AppianRuntimeException(ErrorCode.CURRENCY_INDICATOR_ALIGNMENT_INVALID_VALUE_ERROR, indicatorAlignment);
        } else {
          throw new AppianRuntimeException(ErrorCode.CURRENCY_INDICATOR_ALIGNMENT_INVALID_TYPE_ERROR, indicatorAlignment);
        }
      }
      if (indicatorAlignment.isEmpty()) {
        return IndicatorAlignmentParams.LOCALE;
      }
      try {
        return IndicatorAlignmentParams.valueOf(indicatorAlignment);
      } catch (IllegalArgumentException e) {
        throw new AppianRuntimeException(e, ErrorCode.CURRENCY_INDICATOR_ALIGNMENT_INVALID_VALUE_ERROR, indicatorAlignment);
      }
    }
    return IndicatorAlignmentParams.LOCALE;
  }

  /**
   * Always records the ISO code. With a value present, only a non-LOCALE format is recorded. With
   * no value, a null-value key is recorded: plain for LOCALE, or with the format name, e.g. a null
   * value with format CODE records "currency.nullValue.format.CODE". A non-LOCALE alignment is
   * recorded either way.
   */
  private void logMetrics(boolean hasCurrencyValue, String isoCode, CurrencyFormatParams format, IndicatorAlignmentParams indicatorAlignment, AppianScriptContext context)
  {
    final ProductMetricsRecorder productMetricsRecorder = context.getExpressionEnvironment().getProductMetricsRecorder();
    productMetricsRecorder.recordProductMetric(ISOCODE_METRICS_KEY_PREFIX + isoCode);

    if (hasCurrencyValue)
    {
      if (format != CurrencyFormatParams.LOCALE)
      {
        productMetricsRecorder.recordProductMetric(FORMAT_METRICS_KEY_PREFIX + format.name());
      }
    }
    else if (format == CurrencyFormatParams.LOCALE)
    {
      productMetricsRecorder.recordProductMetric(NULL_VALUE_KEY_PREFIX);
    }
    else
    {
      productMetricsRecorder.recordProductMetric(String.format(NULL_VALUE_FORMAT_KEY_PREFIX, format.name()));
    }

    if (indicatorAlignment != IndicatorAlignmentParams.LOCALE)
    {
      productMetricsRecorder.recordProductMetric(INDICATOR_ALIGNMENT_METRICS_KEY_PREFIX + indicatorAlignment.name());
    }
  }

  @Override
  public List<String> getEnumSuggestionsForRuleInput(String keyword) {
    // Unknown keywords give an empty list rather than null.
    return ruleInputToEnumSuggestions.getOrDefault(keyword.toLowerCase(), Collections.emptyList());
  }
}
