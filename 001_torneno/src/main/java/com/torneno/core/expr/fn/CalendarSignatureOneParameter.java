/*
 * Sends single-calendar calls to an alternate signature when the first argument has a date type.
 * Otherwise it evaluates normally and forwards op to a two-argument abstract op that ignores the
 * scalar flags. Subclasses must call setAlternate before setDefaultParameters or a date-typed
 * eval, since both dereference the alternate. The default calendar name is looked up once through
 * a provider and kept in a static field that every instance shares.
 */
package com.torneno.core.expr.fn;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.environment.WorkingCalendarProvider;

import java.util.HashSet;
import java.util.Set;

public abstract class CalendarSignatureOneParameter extends PublicSignature {

  private PublicSignature alternateSignature;

  private static String defaultCalendarName = null;

  private final WorkingCalendarProvider workingCalendarProvider;
  
  /**
   * Static set that every constructor call fills; adding the same four types again leaves it
   * unchanged. CalendarSignatureTwoParameter reads it as well.
   */
  public static final Set<Type> DATE_TYPES = new HashSet<Type>();
  
  public CalendarSignatureOneParameter(WorkingCalendarProvider workingCalendarProvider, Type returnType, Type... t) {
    super(returnType, t);
    DATE_TYPES.add(Type.DATE);
    DATE_TYPES.add(Type.LIST_OF_DATE);
    DATE_TYPES.add(Type.DATE_WITH_TZ);
    DATE_TYPES.add(Type.LIST_OF_DATE_WITH_TZ);
    this.workingCalendarProvider = workingCalendarProvider;
  }

  protected void setAlternate(PublicSignature alternate) {
    alternateSignature = alternate;
  }

  @Override
  public void setDefaultParameters(Value... v) {
    super.setDefaultParameters(v);
    // Defaults are copied to the alternate so that both signatures fill missing arguments the same
    // way.
    alternateSignature.setDefaultParameters(v);
  }
  
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    // The alternate receives a null EvalPath; an empty argument array skips the check and uses
    // this signature.
    if (value.length > 0 && DATE_TYPES.contains(value[0].getType()))
      return alternateSignature.eval(null, value, context);
    return super.eval(evalPath, value, context);
  }

  protected String getDefaultCalendarName() {
    return CalendarSignatureOneParameter.getDefaultCalendarName(workingCalendarProvider);
  }
  
  public static String getDefaultCalendarName(final WorkingCalendarProvider workingCalendarProvider) {
    // Cached after the first lookup
    if (defaultCalendarName == null) {
      // Once the name is set, later calls return it even when passed a different provider.
      defaultCalendarName = workingCalendarProvider.getDefaultCalendarName();
    }
    return defaultCalendarName;
  }

  @Override
  protected Value op(boolean[] scalar, Value[] params, AppianScriptContext context) throws ScriptException {
    return op(params, context);
  }

  protected abstract Value op(Value[] params, AppianScriptContext context) throws ScriptException;

}
