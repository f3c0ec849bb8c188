/*
 * Exposes resource_appian_internal by delegating evaluation to a helper built in the constructor,
 * with getLocale as its locale source. Here the locale is always Locale.US, and a subclass can
 * override getLocale to choose one from the context.
 */
package com.torneno.core.expr.fn.text;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Value;

import java.util.Locale;

public class ResourceAppianInternalMinimal extends PublicFunction {

  private static final long serialVersionUID = 1L;

  public static final String FN_NAME = "resource_appian_internal";

  /**
   * Transient, so it is not serialized with the function; it is assigned only in the constructor.
   */
  private final transient BaseResourceAppianInternal resourceAppianInternal;

  public ResourceAppianInternalMinimal() {
    this.resourceAppianInternal = new BaseResourceAppianInternal(this::getLocale);
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext asc) throws ScriptException {
    return resourceAppianInternal.eval(value, asc);
  }

  protected Locale getLocale(AppianScriptContext asc) {
    return Locale.US;
  }

}
