/*
 * Calendar function signature that hands calls whose first argument is a date type (a date or list
 * of dates, with or without time zone) to an alternate signature; all other calls go to the base
 * Signature evaluation. Subclasses must call setAlternate before setDefaultParameters or eval,
 * since both use the alternate directly. The per-element op from Signature is routed to a simpler
 * abstract op that drops the scalar flags. getDefaultCalendarName fetches the default calendar
 * name through an administrator service context and caches it in a static field.
 */
package com.torneno.core.expr.fn;

import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.services.CoreAccessDesign;
import com.torneno.core.services.Services;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.ServiceLocator;

import java.util.HashSet;
import java.util.Set;

/**
 * Signature that handles date calculations.  This signature also supports the use of date types in the first
 * parameter.  If the first parameter is a date, evaluation is delegated to a supplied alternateSignature.
 */
public abstract class CalendarSignatureOneParameter extends Signature implements Constants {
  private Signature alternateSignature;
  private static String defaultCalendarName = null;
  /**
   * Static set shared by all instances and filled by each constructor call; adding the same four
   * types again leaves it unchanged.
   */
  public static final Set<Type> DATE_TYPES = new HashSet<Type>();

  public CalendarSignatureOneParameter(Type result, Type... sig) {
    super(result, sig);

    DATE_TYPES.add(Type.DATE);
    DATE_TYPES.add(Type.LIST_OF_DATE);
    DATE_TYPES.add(Type.DATE_WITH_TZ);
    DATE_TYPES.add(Type.LIST_OF_DATE_WITH_TZ);
  }

  protected void setAlternate(Signature alternateSignature) {
    this.alternateSignature = alternateSignature;
  }

  @Override
  public void setDefaultParameters(final Value... defaults) {
    super.setDefaultParameters(defaults);
    // Defaults are copied to the alternate too, so date and non-date calls see the same defaults.
    alternateSignature.setDefaultParameters(defaults);
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    // Use alternate signature for date values.
    if (value.length > 0 && DATE_TYPES.contains(value[0].getType())) {
      // The alternate gets a null eval path rather than the caller's.
      return alternateSignature.eval(null, value, context);
    }

    // Use the default signature for all other types.
    return super.eval(evalPath, value, context);
  }

  public static String getDefaultCalendarName() {
    // A null name returned by the service is not cached, so the lookup repeats on the next call.
    if (defaultCalendarName == null) {
      ServiceContext sc = ServiceLocator.getAdministratorServiceContext();

      CoreAccessDesign service = Services.getCoreAccessDesign(sc);
      defaultCalendarName = service.getDefaultCalendarName();
    }

    return defaultCalendarName;
  }

  @Override
  protected Value op(boolean[] scalar, Value[] params, AppianScriptContext context) throws ScriptException {
    // The scalar flags are dropped; subclasses receive only the parameters and context.
    return op(params, context);
  }

  protected abstract Value op(Value[] params, AppianScriptContext context) throws ScriptException;
}
