/*
 * Evaluates an expression string at run time, either directly or as a parameterized rule body.
 * With one argument the string is parsed and evaluated in the caller's context. With more
 * arguments, the second argument is read as a list of parameter names. The remaining arguments are
 * the values bound to those names, in order.
 */
package com.torneno.core.expr.fn.dynamic;

import com.torneno.core.Constants;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Parse;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.rule.Rule;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import com.torneno.core.expr.exceptions.ScriptException;

/**
 * Evaluates an expression, optionally with named parameters.
 */
public class Eval
    extends Function
    implements Constants
{
  @Override
  public Value eval(Value[] value,
                    AppianScriptContext context)
      throws ScriptException
  {
    check(value, 1);
    String expression = value[0].toString(context.getSession());
    
    // A single argument means there are no parameter names or values, so the expression is
    // evaluated as-is against the current context.
    if (value.length == 1)
    {
      Parse parse = new Parse(expression);
      return parse.eval(context);
    } 
    else
    {
      try 
      {
        String[] formalParameters = Type.LIST_OF_STRING.castStorage(value[1], context.getSession());
        // The first two slots hold the expression and the name list, so eval("a+b", {"a","b"}, 1,
        // 2) has 4 - 2 = 2 values for 2 names; three values for two names throws.
        if (value.length - 2 != formalParameters.length) 
        {
          throw new FunctionException("Invalid length of parameters (" + (value.length - 2) + ", must match parameter name list (" + formalParameters.length + ")");
        }
        Value[] body = new Value[value.length - 2];
        System.arraycopy(value, 2, body, 0, body.length);
        return Rule.eval(context, expression, formalParameters, body);
      }
      catch (InvalidTypeException e) 
      {
        // A name list that cannot be cast to a list of strings surfaces as a FunctionException.
        throw new FunctionException("Invalid type: " + e, e);
      }
    }
  }
}
