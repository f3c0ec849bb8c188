package com.torneno.security.auth.ldap;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Value;

/**
 * Stand-in for the sign-in service's directory (LDAP) test, which this program does not host: the
 * function that tests a directory configuration by signing in to the directory server with it
 * reports that it is not available.
 */
public class LdapTestAuthenticationFunction extends PublicFunction {

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    throw new FunctionException("Testing a directory configuration is not available: no directory server is configured");
  }
}
