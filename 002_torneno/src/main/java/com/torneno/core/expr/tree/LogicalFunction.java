/*
 * Base for boolean functions that evaluate their arguments one at a time and stop early. eval0
 * checks that there is at least one argument, calls the subclass's eval and converts its result to
 * a BOOLEAN value. Subclasses build that result from logical, which scans the arguments, and each
 * item of any list argument, for the short-circuit value. Errors are reported with this node's
 * span and function name.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.exceptions.ParseTreeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;

public abstract class LogicalFunction extends SpecialFunction implements Constants, SupportsProjection
{
  protected static final String KEYWORD = null;

  protected LogicalFunction(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source, Id id, Args args) {
    super(lexicalEvalPath, lexicalContext, source, id, args);
  }

  @Override
  public final Value eval0(EvalPath evalPath, AppianScriptContext context, Tree[] body)
  {
    try
    {
      // At least one argument is required, with no upper limit.
      ParameterCountException.checkBackwardsCompatible(body, 1, Integer.MAX_VALUE);
      return Type.BOOLEAN.valueOf((eval(context,body, evalPath)) ? BOOLEAN_TRUE : BOOLEAN_FALSE);
    }
    catch (ExpressionRuntimeException ere) {
      // Runtime errors keep their own details and gain this node's span and function name; any
      // other exception is wrapped the same way.
      throw ere.inSpan(this).inFunction(new Id(getName()));
    }
    catch (Exception e)
    {
      throw new ExpressionRuntimeException(e).inSpan(this).inFunction(new Id(getName()));
    }
  }

  protected abstract boolean eval(AppianScriptContext context, Tree[] body, EvalPath evalPath)
      throws ScriptException;

  protected final boolean logical(EvalPath evalPath, boolean b, AppianScriptContext context, Tree[] args)
      throws ScriptException
  {
    // With b true the scan stops on the first false (0), and with b false on the first true (1); a
    // hit returns !b, and no hit returns b.
    final int shortCircuitValue = b ? 0 : 1;
    for (int i = 0, length = args.length; i < length; ++i)
    {
      final Tree arg = args[i];
      // Because KEYWORD is null, the first test passes and every argument is evaluated until a
      // short circuit.
      if ((KEYWORD == null) || (keywords == null) || (keywords.length <= i) || (KEYWORD.equals(keywords[i])))
      {
        final EvalPath indexEvalPath = evalPath.addPosition(i);
        Value value = arg.eval(indexEvalPath, context);
        // A missing result is replaced by a null BOOLEAN so the type checks below can run.
        if (value == null)
        {
          value = Type.BOOLEAN.valueOf(null);
        }
        else
        {
          value = value.dereference();
        }
        if (value.getType().isListType())
        {
          // Every list item is checked. For example, with b true a list [1, 0] contains 0 and
          // returns false without evaluating later arguments. Null items never short-circuit.
          Integer[] booleans = Type.LIST_OF_BOOLEAN.castStorage(value, context.getSession());
          if (booleans != null)
          {
            for (Integer item : booleans)
            {
              if (item != null && item == shortCircuitValue)
              {
                return !b;
              }
            }
          }
        }
        else
        {
          Integer item = Type.BOOLEAN.castStorage(value, context.getSession());
          if (item != null && item == shortCircuitValue)
          {
            return !b;
          }
        }
      }
    }
    return b;
  }

  @Override
  public Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body) throws ScriptException
  {
    // Pre-evaluated arguments would defeat short-circuiting, so this form always throws.
    throw new ParseTreeException("Cannot evaluate the '" + getName() + "' function with pre-evaluated parameters");
  }
}
