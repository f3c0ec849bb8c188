/*
 * Evaluates the save operator's right-hand side to a function and applies that function to the
 * assigned value to produce the value to save. getEffectiveContext is overridden to leave the path
 * and context unchanged, so the assigned value is never bound in scope. evalWithSaveValue
 * evaluates the tree, dereferences non-evaluable results, returns literals as they are, and
 * otherwise resolves an Evaluable and calls it with the assigned value as its only argument.
 * Memoization, activation and copying come from SaveTree.
 */
package com.torneno.core.expr.reaction;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.DefaultEvaluable;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Evaluable;
import com.torneno.core.expr.InvalidVariableScriptException;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.tree.InformsClearObjectCache;
import com.torneno.core.type.TypeCastException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A variant of {@link SaveTree} for the right-hand side of the Save operator.  Its tree evaluates
 * to a function, which is then applied to the assigned value.
 */
public final class SaveTreeFromSaveOperator extends SaveTree {
  private static final Logger LOG = LoggerFactory.getLogger(SaveTreeFromSaveOperator.class);

  SaveTreeFromSaveOperator(EvalPath evalPath,
                           Tree tree,
                           Type outputType,
                           AppianScriptContext context) {
    super(evalPath, context, tree, outputType, InformsClearObjectCache.shouldClearCacheForTree(tree));
  }

  SaveTreeFromSaveOperator(EvalPath evalPath,
                           Tree tree,
                           Type outputType,
                           AppianScriptContext context,
                           boolean clearObjectCache) {
    super(evalPath, context, tree, outputType, clearObjectCache);
  }

  protected SaveTreeFromSaveOperator(SaveTreeFromSaveOperator copy, Type castType) {
    super(copy, castType);
  }

  private SaveTreeFromSaveOperator(SaveTreeFromSaveOperator copy, Tree[] body) {
    super(copy, body);
  }

  @Override
  public SaveTreeFromSaveOperator withChildren(Tree[] body) {
    return new SaveTreeFromSaveOperator(this, body);
  }

  @Override
  public SaveTreeFromSaveOperator withCastType(Type castType) {
    if (sameCastType(castType)) {
      return this;
    }
    return new SaveTreeFromSaveOperator(this, castType);
  }

  @Override
  EffectiveContext getEffectiveContext(Value saveValue, EvalPath evalPath) {
    // The assigned value is not put into a save context here, because it is passed to the resolved
    // function as an argument instead.
    return new EffectiveContext(this.context, evalPath);
  }

  @Override
  Value evalWithSaveValue(EvalPath evalPath, AppianScriptContext effectiveContext, Tree tree, Value assignValue)
    throws ScriptException {
    try {
      return evalWithSaveValue0(evalPath, tree, assignValue, effectiveContext);
    }  catch (InvalidVariableScriptException e) {
      // The save value variable has no binding on this side, so referring to it raises
      // INVALID_SAVE_BINDING_IN_RIGHT_SIDE with the tree text; any other invalid variable is
      // rethrown.
      if (Save.SAVE_VALUE.equals(e.getInvalidVariable())) {
        throw new ExpressionRuntimeException(ErrorCode.INVALID_SAVE_BINDING_IN_RIGHT_SIDE, new Object[] {String.valueOf(tree)});
      }
      throw e;
    }
  }

  private Value evalWithSaveValue0(EvalPath evalPath,
                                   Tree tree,
                                   Value assignValue,
                                   AppianScriptContext effectiveContext) throws ScriptException {
    // Unlike the base version, the path is used as given and is not made single-threaded.
    Value from = tree.eval(evalPath, effectiveContext);
    // A null or deferred result yields null, which SaveTree returns without further processing.
    if (from == null || Type.DEFERRED.equals(from.getType())) {
      return null;
    }

    // A non-null value that is not evaluable is dereferenced once to unwrap an lvalue, and a null
    // from that yields null.
    if (!from.isNull() && !DefaultEvaluable.isEvaluable(from)) {
      from = from.dereference();
      if (from == null) {
        // um, no save?
        return null;
      }
    }

    // A value that is still not evaluable is returned as is, so a literal on the right is saved
    // directly without being applied to the assigned value.
    if (!from.isNull() && !DefaultEvaluable.isEvaluable(from)) {
      // apparently, we have no save (allows easy assignment of literal value)
      return from;
    }

    // now actually assign
    Type monadType = from.getType();

    // Only null values and evaluables reach this point; a null right side raises
    // SAVE_OPERATOR_RIGHT with its type.
    if (from.isNull()) {
      throw new ExpressionRuntimeException(ErrorCode.SAVE_OPERATOR_RIGHT, new Object[] {String.valueOf(monadType)});
    }

    // Resolution and the call use the context field, which is the same object getEffectiveContext
    // supplied as effectiveContext.
    Evaluable fn = DefaultEvaluable.resolve(from, context);
    if (fn == null) {
      throw new ExpressionRuntimeException(ErrorCode.SAVE_OPERATOR_RIGHT, new Object[] {String.valueOf(monadType)});
    }

    // The function runs once with the assigned value; SaveTree then dereferences the result on the
    // assigned-value path.
    Value newAssignValue = eval(evalPath, fn, assignValue, context);

    // The message is built only when debug logging is on, and a TypeCastException while rendering
    // values is logged without stopping the save.
    if (LOG.isDebugEnabled()) {
      try {
        String debugMessage = "SaveRequest applies " + fn + " to " + assignValue + " => " + newAssignValue;
        LOG.debug(debugMessage);
      } catch (TypeCastException ex) {
        LOG.error("Error creating debug message", ex);
      }
    }

    return newAssignValue;
  }

  private Value eval(EvalPath evalPath,
                     Evaluable fn,
                     Value arg,
                     AppianScriptContext context)
    throws ScriptException {
    // The assigned value is wrapped as the single element of the argument array.
    return fn.eval(evalPath, null, new Value[] {arg}, context);
  }
}
