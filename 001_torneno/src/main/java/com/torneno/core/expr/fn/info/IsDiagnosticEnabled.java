/*
 * Takes exactly one argument, casts it to string storage, and asks the script context's
 * diagnostics whether that key is enabled. The answer is returned as the shared Value.TRUE or
 * Value.FALSE.
 */
package com.torneno.core.expr.fn.info;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public class IsDiagnosticEnabled extends PublicFunction {
  private static final long serialVersionUID = 1L;
  public static final String FN_NAME = "isDiagnosticEnabled_appian_internal";
  public static final Id FN_ID = new Id(Domain.FN, FN_NAME);

  public IsDiagnosticEnabled() {}

  @Override
  public Value eval(EvalPath scriptPath, Value[] params, AppianScriptContext asc) throws ScriptException {
    check(params, 1, 1);
    // The cast is done with the context, so a non-string argument is converted by STRING's cast
    // rules before the lookup.
    String diagnosticKey = Type.STRING.castStorage(params[0], asc);
    return asc.getDiagnostics().isEnabled(diagnosticKey) ? Value.TRUE : Value.FALSE;
  }
}
