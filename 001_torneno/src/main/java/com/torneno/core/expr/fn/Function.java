/*
 * Base class for expression functions: eval0 is the entry point the evaluator calls, and it wraps
 * the abstract eval that each subclass implements. Before delegating, eval0 starts body
 * reevaluation metrics and turns off constant mode for resource categories marked ineligible. It
 * also unwraps Variant arguments for subclasses that don't accept them and, for keyword calls,
 * maps the arguments onto the declared keyword order with defaults. The keywords and default
 * parameter arrays set on an instance drive that mapping and toString, while static helpers give
 * subclasses null checks, argument count checks and a GMT calendar.
 */
package com.torneno.core.expr.fn;

import com.torneno.core.TimeZoneConstants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.DefaultEvaluable;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.monitoring.ReevaluationMetrics;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.sql.Date;
import java.util.GregorianCalendar;

/**
 * Defines functions for scripting expressions.
 */
public abstract class Function extends DefaultEvaluable<Value<?>> {

  /**
   * SCALAR and LIST each name their bulk counterpart as bulkForm, while the two bulk forms name
   * themselves, so getBulkForm on any form returns a form whose isBulk is true and whose isList
   * matches the original.
   */
  public enum Form {
    BULK_SCALAR("Bulk Scalar", false, true), BULK_LIST("Bulk List", true, true), SCALAR("Scalar", false, false,
        BULK_SCALAR), LIST("List", true, false, BULK_LIST);

    private boolean list;
    private boolean bulk;
    private Form bulkForm;
    private String formName;

    Form(String formName, boolean list, boolean bulk) {
      this.formName = formName;
      this.list = list;
      this.bulk = bulk;
      this.bulkForm = this;
    }

    Form(String formName, boolean list, boolean bulk, Form bulkForm) {
      this.formName = formName;
      this.list = list;
      this.bulk = bulk;
      this.bulkForm = bulkForm;
    }

    public boolean isList() {
      return list;
    }

    public boolean isBulk() {
      return bulk;
    }

    public Form getBulkForm() {
      return bulkForm;
    }

    public String getFormName() {
      return formName;
    }
  }

  /**
   * Defaults aligned by index with the keywords; a missing or null entry at a keyword's index
   * makes reorderKeywords fall back to a null value.
   */
  private Value[] defaultParameters;
  /**
   * When getKeywords returns null, keyword calls are rejected and supportsKeywords is false.
   */
  private String[] keywords;

  public Function() {
    super(null);
  }

  @Override
  public Value eval0(final EvalPath evalPath, String[] keywords, Value[] value, final AppianScriptContext context) throws ScriptException {
    // Stopped in the finally block below, so the BODY measurement is closed even when eval throws.
    ReevaluationMetrics reevaluationMetrics = context.getExpressionEnvironment().getReevaluationMetrics();
    reevaluationMetrics.start(ReevaluationMetrics.Kind.BODY);

    if (getResourceBoundCategory().isIneligibleForConstant()) {
      context.disallowConstantMode("internal");
    }

    try {
      // Each VARIANT-typed argument is replaced by its getRuntimeValue result in a new array, so
      // the caller's array is left as it was.
      if (!supportsVariants()) {
        Value[] v = new Value[value.length];
        for (int i = 0; i < value.length; i++) {
          if (Type.VARIANT.equals(value[i].getType())) {
            v[i] = value[i].getRuntimeValue();
          } else {
            v[i] = value[i];
          }
        }
        value = v;
      }

      // A null keywords array means a positional call, and the values reach eval in the order
      // given; a keyword call to a function without declared keywords fails with
      // KEYWORD_MIXED_WITH_NON_KEYWORD.
      if (keywords == null) {
        return eval(evalPath, value, context);
      } else {
        String[] expectKeywords = getKeywords();
        if (expectKeywords == null) {
          throw new ExpressionRuntimeException(ErrorCode.KEYWORD_MIXED_WITH_NON_KEYWORD, new Object[] { name });
        }
        Value[] reorder = reorderKeywords(keywords, expectKeywords, value);
        return eval(evalPath, reorder, context);
      }
    } finally {
      reevaluationMetrics.stop(ReevaluationMetrics.Kind.BODY);
    }
  }

  /**
   * Builds one slot per expected keyword, matched by name. Example: expected {key, default}, call
   * keywords {DEFAULT} with values {5}, no defaults: slot 0 finds no match and no default, so it
   * gets a null value, and slot 1 matches case-insensitively and gets 5. Supplied keywords not in
   * the expected list are dropped, and keywords and values must be parallel arrays.
   */
  protected Value[] reorderKeywords(String[] keywords, String[] expectedKeywords, Value[] values) {
    Value[] defaultKeywordValues = getDefaultParameters();

    Value[] reorderedKeywords = new Value[expectedKeywords.length];
    for (int i = 0; i < expectedKeywords.length; i++) {
      String expectedKeyword = expectedKeywords[i];

      Value defaultKeywordValue = getDefaultKeywordValue(defaultKeywordValues, i);
      reorderedKeywords[i] = getKeywordValue(expectedKeyword, keywords, values, defaultKeywordValue);
    }

    return reorderedKeywords;
  }


  private static Value getDefaultKeywordValue(Value[] defaultKeywordValues, int keywordIndex) {
    return defaultKeywordValues != null && defaultKeywordValues.length > keywordIndex && keywordIndex >= 0 ? defaultKeywordValues[keywordIndex] : null;
  }

  /**
   * Supplied keywords are scanned in order, so if one is repeated the first occurrence wins.
   */
  private Value getKeywordValue(String keyword, String[] keywords, Value[] values, Value defaultValue) {
    for (int i = 0; i < keywords.length; i++) {
      if (keywords[i].equalsIgnoreCase(keyword)) {
        return values[i];
      }
    }

    return defaultValue != null ? defaultValue : Type.NULL.valueOf(null);
  }

  /**
   * Override this to specify if this function accepts Variant argument values.
   * If the implementation returns false, the variant argument value will be
   * run through {@link Value#getRuntimeValue()} to mitigate having to check
   * for {@link Type#VARIANT} within the function implementation.
   *
   * @return true if Variant values can be passed through.
   */
  protected boolean supportsVariants() {return true;}

  /**
   * Evaluate a function.
   *
   * @param  evalPath The path for evaluation.
   * @param  value    The values to evaluate.
   * @param  context  The context for evaluation.
   * @return the outcome of evaluation.
   * @throws ScriptException if any arguments of the function are incorrect or the operation fails.
   */
  public abstract Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException;

  /**
   * Provides a default implementation of nullCheck(Value[]) but with no type or length checking.
   */
  protected Value[] nullCheck(Value[] value) {
    return nullCheckParameters(value);
  }

  /**
   * Entries are replaced in place and the same array is returned.
   */
  private static Value[] nullCheckParameters(Value[] value) {
    if (value == null) {
      throw new NullPointerException("A null parameter list has been passed.");
    }
    int length = value.length;
    for (int i = 0; i < length; i++) {
      value[i] = nullCheckParameter(value[i]);
    }
    return value;
  }

  private static Value nullCheckParameter(Value v) {
    if (v == null) {
      throw new NullPointerException("A null parameter has been passed.");
    }
    // A null value whose stored value is not already the empty string is coerced: string,
    // charstring and username types become an empty value of that type, while any other type or a
    // failed conversion throws NullPointerException.
    if (v.isNull() && !"".equals(v.getValue())) {
      Type type = v.getType();
      try {
        if (Type.isOneOf(type, Type.STRING, Type.CHARSTRING, Type.USERNAME)) {
          v = type.valueOf("");
        }
        else {
          throw new NullPointerException("A null parameter has been passed.");
        }
      }
      catch (InvalidTypeException e) {
        throw new NullPointerException("A null parameter has been passed.");
      }
    }
    return v;
  }

  protected Value[] nullCheck(Value[] value, int min) {
    return nullCheck(value, min, Integer.MAX_VALUE);
  }

  protected Value[] nullCheck(Value[] value, int min, int max) {
    Value[] result = nullCheck(value);
    // Null checks run first over every entry, so a null argument fails with NullPointerException
    // even when the count is also wrong.
    check(value, min, max);
    return result;
  }

  /**
   * The single-bound form passes Integer.MAX_VALUE as the maximum, so any count from min upward is
   * accepted.
   */
  protected void check(Value[] value, int min) {
    ParameterCountException.checkBackwardsCompatible(value, min, Integer.MAX_VALUE);
  }

  protected void check(Value[] value, int min, int max) {
    ParameterCountException.checkBackwardsCompatible(value, min, max);
  }

  private static final Date          MIN_DATE;
  static {
    MIN_DATE = new Date(Long.MIN_VALUE);
  }

  private static final GregorianCalendar GREGORIAN_CALENDAR_TEMPLATE = newGregorianCalendarTemplate();

  private static final GregorianCalendar newGregorianCalendarTemplate() {
    GregorianCalendar cal = new GregorianCalendar();
    // With the Gregorian change set to the earliest possible date, the calendar applies Gregorian
    // rules to all dates, with no Julian period, and it is fixed to GMT.
    cal.setGregorianChange(MIN_DATE);
    cal.setTimeZone(TimeZoneConstants.GMT);
    return cal;
  }

  /**
   * Creates and returns a calendar for computing with. The returned calendar is a fresh
   * copy of a GMT template, so it is safe for the immediate purpose and threading.
   *
   * @return a GregorianCalendar instance
   */
  public static final GregorianCalendar newGregorianCalendar() {
    // Each call clones the shared template, so setting fields on the returned calendar does not
    // alter the template or other callers' calendars.
    return (GregorianCalendar) GREGORIAN_CALENDAR_TEMPLATE.clone();
  }

  @Override
  public boolean isSystemOnly() {
    return true;
  }

  @Override
  public boolean isCacheable() {
    return true;
  }

  @Override
  public String getName() {
    return name;
  }

  /**
   * Derived from getKeywords, so a subclass that overrides getKeywords, as GetEvalState does,
   * gains keyword support without calling setKeywords.
   */
  @Override
  public boolean supportsKeywords() {
    return getKeywords() != null;
  }

  @Override
  public String[] getKeywords() {
    return keywords;
  }

  public void setKeywords(String[] keywords) {
    this.keywords = keywords;
  }

  @Override
  public void setName(String name) {

    String xname = getName();

    // A name can be registered once: repeating the same name is ignored, and a different name
    // after the first throws IllegalArgumentException.
    if (xname != null) {
      if (xname.equals(name)) {
        return;
      }
      throw new IllegalArgumentException("Cannot register name multiple times: already registered as '" + xname + "', so cannot register as '" + name + "'");
    }

    super.setName(name);
  }

  protected Value[] getDefaultParameters() {
    return defaultParameters;
  }

  protected void setDefaultParameters(Value... defaultParameters) {
    this.defaultParameters = defaultParameters;
  }

  /**
   * With keywords, prints a signature such as func f(a=<default>, b) when only the first keyword
   * has a default; without keywords, prints [Function f].
   */
  @Override
  public String toString() {
    String[] keywords = getKeywords();
    if (keywords != null) {
      StringBuilder sb = new StringBuilder("func " + name + '(');
      boolean comma = false;
      for (int i = 0, length = keywords.length; i < length; i++) {
        String keyword = keywords[i];
        if (comma) {
          sb.append(", ");
        }
        sb.append(keyword);
        comma = true;
        Value[] defaultParameters = getDefaultParameters();
        if (defaultParameters != null && i < defaultParameters.length) {
          sb.append('=');
          sb.append(defaultParameters[i]);
        }
      }
      sb.append(')');
      return sb.toString();
    }
    else {
      return "[Function " + name + ']';
    }
  }

}
