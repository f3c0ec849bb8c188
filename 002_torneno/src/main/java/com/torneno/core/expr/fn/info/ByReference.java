package com.torneno.core.expr.fn.info;

import com.torneno.core.Constants;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.fn.Function;

import com.torneno.core.expr.exceptions.ScriptException;

/**
 * Stub for the byreference function; always throws, since the function is only
 * available in sub-process expressions.
 */
public class ByReference
  extends Function
  implements Constants
{
  /**
   * Arguments are never inspected; any call evaluated through this class throws, whatever it is
   * passed.
   */
  @Override
  public Value eval(Value[] value)
      throws ScriptException
  {
    throw new FunctionException("Invalid location for byreference function, only available in sub-process expression.");
  }
}
