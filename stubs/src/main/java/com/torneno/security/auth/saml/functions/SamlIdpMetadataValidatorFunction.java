package com.torneno.security.auth.saml.functions;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Value;

/**
 * Stand-in for the sign-in service's single sign-on (SAML), which this program does not host: the
 * function that validates the metadata of a SAML identity provider reports that it is not
 * available.
 */
public class SamlIdpMetadataValidatorFunction extends PublicFunction {

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    throw new FunctionException("Validating identity provider metadata is not available: no single sign-on service is configured");
  }
}
