package com.torneno.security.auth.saml.functions;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Value;

/**
 * Generates the SAML service provider metadata of this installation for single sign-on.
 * This program has no single sign-on service to ask, so the function reports that it is not available.
 */
public class SamlSpMetadataProviderFunction extends PublicFunction {

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    throw new FunctionException("Generating service provider metadata is not available: no single sign-on service is configured");
  }
}
