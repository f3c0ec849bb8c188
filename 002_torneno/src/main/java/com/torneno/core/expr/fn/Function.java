/*
 * Base class for expression functions: eval0 turns a call into an ordered argument array and hands
 * it to the abstract eval, timing the body with ReevaluationMetrics. Unless supportsVariants is
 * overridden to false, variant arguments pass through as they are. A positional call (keywords
 * null) goes straight to eval. A keyword call is rebuilt in the declared keyword order, and gaps
 * are filled from the default parameters or a typed null. Subclasses also get static-style null
 * and count checks, a pure-Gregorian GMT calendar and ICU time zone conversion, and the function's
 * name can be registered once only.
 */
package com.torneno.core.expr.fn;

import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.DefaultEvaluable;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.sail.ReevaluationMetrics;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;
import com.torneno.util.TimeZoneUtilsICU;
import com.ibm.icu.util.TimeZone;

import java.sql.Date;
import java.util.GregorianCalendar;

public abstract class Function extends DefaultEvaluable<Value<?>> {
  /**
   * Indexed like keywords; a null entry, or an index past the end, means that parameter has no
   * default.
   */
  private Value[] defaultParameters;
  /**
   * Declared parameter names in call order; null means keyword calls are rejected and
   * supportsKeywords reports false.
   */
  private String[] keywords;

  public Function() {
    super(null);
  }

  @Override
  public Value eval0(EvalPath evalPath, String[] keywords, Value[] value,
      AppianScriptContext context) throws ScriptException {
    // Paired with the stop in the finally block, so the metric is closed even when eval throws.
    ReevaluationMetrics.start(ReevaluationMetrics.Kind.BODY);
    try {
      if (!supportsVariants()) {
        // Unwraps into a fresh array, so the caller's array keeps its variant wrappers.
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

      if (keywords == null) {
        return eval(evalPath, value, context);
      }

      String[] expectKeywords = getKeywords();
      Value[] defaultParams = getDefaultParameters();

      if (expectKeywords == null) {
        throw new ExpressionRuntimeException(
            ErrorCode.KEYWORD_MIXED_WITH_NON_KEYWORD, new Object[] {name});
      }

      // The result always has one slot per declared keyword; a supplied keyword that matches no
      // declared name is not copied anywhere.
      Value[] reorder = new Value[expectKeywords.length];
      for (int i = 0; i < expectKeywords.length; i++) {
        String expect = expectKeywords[i];

        boolean found = false;
        for (int j = 0; j < keywords.length; j++) {
          // Matching ignores case and the first match wins: with declared {"text","start"} and a
          // call start:2, TEXT:"ab", reorder becomes ["ab", 2].
          if (keywords[j].toLowerCase().equals(expect.toLowerCase())) {
            reorder[i] = value[j];
            found = true;
            break;
          }
        }
        if (!found) {
          // The default is used only when the array reaches index i and holds a non-null entry
          // there; otherwise the slot gets a NULL-typed value, never a Java null.
          if (defaultParams != null && defaultParams.length > i && defaultParams[i] != null) {
            reorder[i] = defaultParams[i];
          } else {
            reorder[i] = Type.NULL.valueOf(null);
          }
        }
      }
      // The keyword path passes a null EvalPath to eval, unlike the positional path.
      return eval(null, reorder, context);
    } finally {
      ReevaluationMetrics.stop(ReevaluationMetrics.Kind.BODY);
    }
  }

  protected boolean supportsVariants() {
    return true;
  }

  public abstract Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context)
      throws ScriptException;

  /**
   * Defines the functional "form" (or shape) of a function, together with its bulk form.
   */
  public static enum Form {
    /**
     * SCALAR and LIST name their bulk counterparts, while the two bulk forms use the
     * three-argument constructor and so are their own bulk form.
     */
    BULK_SCALAR("Bulk Scalar", false, true), BULK_LIST("Bulk List", true, true), SCALAR("Scalar",
        false, false, BULK_SCALAR), LIST("List", true, false, BULK_LIST);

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
   * Derived classes that are "smart" about nulls, and can handle them themselves, should override
   * this method without calling super().
   * 
   * Default implementation disallows parameters with null values (though null strings are
   * replaced with empty strings).
   */
  protected Value[] nullCheck(Value[] value) {
    // Subclasses can override this hook, and the count-checking overloads below pick up the
    // override.
    return nullCheckParameters(value);
  }

  /**
   * Checks the parameter list to ensure the values are not null.
   * 
   * @param value
   *          forwarded from eval0
   * @return the value parameter, with null string values replaced by empty strings. Throws a
   *         NullPointerException if incoming parameters really are null.
   */
  public static Value[] nullCheckParameters(Value[] value) {
    // Works in place: the same array is returned, with null string-like entries swapped for typed
    // empty strings.
    if (value == null) {
      throw new NullPointerException("A null parameter list has been passed.");
    }

    int length = value.length;
    for (int i = 0; i < length; i++) {
      Value v = value[i];
      if (v == null) {
        throw new NullPointerException("A null parameter has been passed.");
      } else if (v.isNull() && !"".equals(v.getValue())) {
        Type type = v.getType();
        /*
         * Use Type.valueOf(Object) with an empty string to make the return type match.
         */
        try {
          if (type.isType(Type.STRING) || type.isType(Type.CHARSTRING)
              || type.isType(Type.USERNAME)) {
            value[i] = type.valueOf("");
          } else {
            throw new NullPointerException("A null parameter has been passed.");
          }
        } catch (InvalidTypeException e) {
          // A failed empty-string conversion is reported as the same null-parameter error.
          throw new NullPointerException("A null parameter has been passed.");
        }
      }
    }

    return value;
  }

  /**
   * Shortcut method for nullCheck and then check.
   */
  protected Value[] nullCheck(Value[] value, int min) {
    // Integer.MAX_VALUE leaves the count with no upper bound.
    return nullCheck(value, min, Integer.MAX_VALUE);
  }

  protected Value[] nullCheck(Value[] value, int min, int max) {
    // Null errors are raised before count errors; the count is checked on the array that nullCheck
    // may have changed in place.
    Value[] result = nullCheck(value);
    check(value, min, max);
    return result;
  }

  protected void check(Value[] value, int min) {
    ParameterCountException.checkBackwardsCompatible(value, min, Integer.MAX_VALUE);
  }

  protected void check(Value[] value, int min, int max) {
    ParameterCountException.checkBackwardsCompatible(value, min, max);
  }

  /**
   * A change date of Long.MIN_VALUE makes the calendar use Gregorian rules for every date, with no
   * Julian cutover.
   */
  private static final Date MIN_DATE = new Date(Long.MIN_VALUE);

  /**
   * Returns a GregorianCalendar set to GMT with the gregorian change set to Long.MIN_VALUE ms.
   */
  public static final GregorianCalendar newGregorianCalendar() {
    // The calendar starts at the current instant; only its cutover and zone are fixed here.
    GregorianCalendar cal = new GregorianCalendar();
    cal.setGregorianChange(MIN_DATE);
    cal.setTimeZone(Constants.GMT);
    return cal;
  }


  /**
   * @param session
   * @return a new TimeZone object based on the timezone set on a user session
   */
  protected TimeZone getTimeZone(Session session) {
    // Converts the session's java.util time zone to an ICU zone by way of its ID.
    return TimeZoneUtilsICU.getTimeZoneOrGMT(session.getTimeZone().getID());
  }

  /**
   * @param tz
   * @return a new TimeZone object based on the passed TimeZone
   */
  protected TimeZone getTimeZone(java.util.TimeZone tz) {
    return TimeZoneUtilsICU.getTimeZoneOrGMT(tz.getID());
  }

  /**
   * @param tzid
   * @return a new TimeZone object based on the passed TimeZone ID
   */
  protected TimeZone getTimeZone(String tzid) {
    return TimeZoneUtilsICU.getTimeZoneOrGMT(tzid);
  }

  @Override
  public boolean isCacheable() {
    return true;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public boolean supportsKeywords() {
    // Keyword support is on exactly when setKeywords has been given a non-null array.
    return getKeywords() != null;
  }

  public String[] getKeywords() {
    return keywords;
  }

  public void setKeywords(String[] keywords) {
    this.keywords = keywords;
  }

  @Override
  public void setName(String name) {
    String xname = getName();
    if (xname != null) {
      // Registering the same name again does nothing; a different name throws, so a function
      // instance keeps one name.
      if (xname.equals(name)) {
        return;
      }

      throw new IllegalArgumentException("Cannot register name multiple times: already registered "
          + "as '" + xname + "', so cannot register as '" + name + "'");
    }

    super.setName(name);
  }

  protected Value[] getDefaultParameters() {
    return defaultParameters;
  }

  protected void setDefaultParameters(Value... defaultParameters) {
    this.defaultParameters = defaultParameters;
  }

  @Override
  public String toString() {
    if (keywords != null) {
      StringBuilder sb = new StringBuilder("func " + name + "(");

      boolean comma = false;
      int length = keywords.length;
      for (int i = 0; i < length; i++) {
        String keyword = keywords[i];
        if (comma) {
          sb.append(", ");
        }
        comma = true;
        sb.append(keyword);
        // With keywords {"a","b"} and one default x, this gives "func n(a=x, b)"; a null default
        // entry prints as "=null".
        if (defaultParameters != null && i < defaultParameters.length) {
          sb.append('=');
          sb.append(defaultParameters[i]);
        }
      }

      sb.append(')');

      return sb.toString();
    }

    return "[Function " + name + "]";
  }
}
