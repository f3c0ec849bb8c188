/*
 * Returns the argument picked by a one-based index given as the first argument.
 */
package com.torneno.core.expr.fn.info;

import com.torneno.core.Constants;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.fn.Function;

import com.torneno.core.expr.exceptions.ScriptException;

/**
 * Returns the argument selected by a one-based index given as the first argument.
 */
public class Choose
    extends Function
    implements Constants
{
  @Override
  public Value eval(Value[] value,
                    AppianScriptContext context)
      throws ScriptException
  {
    check(value, 2);

    int selection = value[0].intValue();

    if (selection < 1)
    {
      throw new FunctionException("CHOOSE index invalid, below one (1); must be at least one (1).");
    }

    // value.length counts the index argument too, so the valid range is 1 through value.length -
    // 1. choose(2, a, b, c) returns b, while choose(4, a, b, c) throws because 4 >= 4.
    if (selection >= value.length)
    {
      throw new FunctionException("CHOOSE index invalid, above number of arguments.");
    }

    return value[selection];
  }
}
