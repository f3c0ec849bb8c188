package com.torneno.core.expr.tree;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Arrays;
import java.util.Objects;

/**
 * A function that will produce a logical result.
 * 
 */
public abstract class LogicalFunction extends PublicSpecialFunction implements SupportsProjection {

  protected LogicalFunction(final EvalPath lexicalEvalPath,
                            final AppianScriptContext lexicalContext,
                            final TokenText source,
                            final Id id,
                            final Args args) 
  {
    super(lexicalEvalPath,lexicalContext,source,id,args);
  }
  
  protected LogicalFunction(final LogicalFunction copy,
                            final Type castType)
  {
    super(copy,castType);
  }

  protected LogicalFunction(final LogicalFunction copy,
                            final Tree[] body)
  {
    super(copy,body);
  }

  @Override
  public final Value eval0(final EvalPath evalPath, final AppianScriptContext ctx, final Tree[] body) {
    try {
      // At least one argument is required; there is no practical upper limit.
      ParameterCountException.checkBackwardsCompatible(body, 1, Integer.MAX_VALUE);
      return eval(ctx, body, evalPath) ? Value.TRUE : Value.FALSE;
    } catch (ExpressionRuntimeException ere) {
      // Runtime errors gain this span and function id; any other exception, checked ones included,
      // is wrapped so callers only see ExpressionRuntimeException.
      throw ere.inSpan(this).inFunction(new Id(getName()));
    } catch (Exception e) {
      throw new ExpressionRuntimeException(e).inSpan(this).inFunction(new Id(getName()));
    }
  }

  @Override
  public Value eval(final EvalPath evalPath,final AppianScriptContext ctx,final Value[] body) throws ScriptException 
  {
    try { 
      // Same one-argument minimum and error wrapping as the tree form, for arguments already
      // evaluated.
      ParameterCountException.checkBackwardsCompatible(body, 1, Integer.MAX_VALUE);
      return eval(ctx, body) ? Value.TRUE : Value.FALSE;
    }
    catch (ExpressionRuntimeException ere) {
      throw ere.inSpan(this).inFunction(new Id(getName()));
    } catch (Exception e) {
      throw new ExpressionRuntimeException(e).inSpan(this).inFunction(new Id(getName()));
    }      
  }

  protected abstract boolean eval(final AppianScriptContext ctx,
                                  final Tree[] body,
                                  final EvalPath evalPath) throws ScriptException;
  
  protected abstract boolean eval(final AppianScriptContext ctx,
                                  final Value[] body);

  /**
   * Performs the shared logical conversion and short-circuiting for LogicalFunctions.
   *
   * @param evalPath       the evaluation-path
   * @param opCheck        the result returned when no argument short-circuits
   * @param lexicalContext the context
   * @param args           the argument trees to be evaluated
   * @return the result of executing the short-circuiting logic on the {@code args}
   * @throws ScriptException if evaluating an argument fails
   */
  protected final boolean logical(final EvalPath evalPath,
                                  final boolean opCheck,
                                  final AppianScriptContext lexicalContext,
                                  final Tree[] args) throws ScriptException
  {
    // Boolean storage compared as ints. With opCheck true a 0 (false) argument stops evaluation
    // and yields false; with opCheck false a 1 yields true. For opCheck true and arguments true,
    // false, x, x is never evaluated.
    final int shortCircuitValue = opCheck ? 0 : 1;
    final int length = args.length;
    for (int i=0; i<length; ++i) {
      Tree arg=args[i];
      // Each argument gets its own positional path, and arguments after the deciding one are not
      // evaluated.
      EvalPath indexEvalPath = evalPath.addPosition(i);
      Value value = arg.eval(indexEvalPath, lexicalContext);
      Boolean matches = matchesShortCircuit(lexicalContext, value, shortCircuitValue, opCheck);
      if (matches != null) {
        return matches;
      }
    }
    // Reached when nothing decides the result, including no arguments or all-null arguments.
    return opCheck;
  }

  /**
   * Performs the shared logical conversion and short-circuiting for LogicalFunctions.
   *
   * @param lexicalContext the context
   * @param body           the function argument values
   * @param opCheck        the result returned when no argument short-circuits
   * @return the result of executing the short-circuiting logic on the {@code body}
   */
  protected final boolean logical(final AppianScriptContext lexicalContext,
                                  final Value[] body,
                                  final boolean opCheck)
  {
    // All values are already evaluated here, so stopping early only skips the conversion work.
    final int shortCircuitValue = opCheck ? 0 : 1;
    for (Value value : body) {
      Boolean matches = matchesShortCircuit(lexicalContext, value, shortCircuitValue, opCheck);
      if (matches != null) {
        return matches;
      }
    }
    return opCheck;
  }

  /**
   * Determines the result of the evaluated expression
   * @param lexicalContext    the context whose session is used for casting
   * @param value             the value to be handled
   * @param shortCircuitValue the short-circuit value
   * @param opCheck           Boolean value set by logical functions
   * @return the inverse of {@code opCheck} if the expression should be short-circuited,
   * {@code null} if the function should continue evaluating
   */
  private Boolean matchesShortCircuit(final AppianScriptContext lexicalContext, final Value value, final int shortCircuitValue, final boolean opCheck) {
    final Boolean nullValue = null;  // for readability
    // A missing, null or uncastable argument is skipped; it never decides the result.
    if (value == null) {
      return nullValue;
    }
    Value dereference = value.dereference();
    if (Value.isNull(dereference)) {
      return nullValue;
    }
    Type type = dereference.getType();
    if (type.isListType()) {
      Integer[] booleans = Type.LIST_OF_BOOLEAN.castStorage(dereference, lexicalContext.getSession());
      if (booleans == null) {
        return nullValue;
      }
      // Null elements are ignored and any one matching element decides, e.g. with opCheck true the
      // list {1, null, 0} gives false.
      boolean match = Arrays.stream(booleans)
        .filter(Objects::nonNull)
        .anyMatch((item) -> item == shortCircuitValue);
      if (match) {
        return !opCheck;
      }
    } else {
      Integer item = Type.BOOLEAN.castStorage(dereference, lexicalContext.getSession());
      if (item == null) {
        return nullValue;
      } else if (item == shortCircuitValue) {
        return !opCheck;
      }
    }
    return nullValue;
  }
}
