package com.torneno.core.expr.reaction;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.DefaultEvaluable;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Evaluable;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.InvalidVariableScriptException;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.tree.InformsClearObjectCache;
import com.torneno.core.op.TypeEvaluable;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import org.apache.log4j.Logger;

/**
 * A type of ReactionTree that will not store a value when bound
 * since any value we would want to store will be recalculated upon evaluation.
 *
 * Note the subtle differences between this class and
 * {@link com.torneno.core.expr.reaction.SaveTree}:
 *   (1) This class is constructed via the {@link Save} operator. 
 *       The SaveTree class is typically constructed via the {@link CreateSaveTrees}
 *       visitor.
 *   (2) This class does not provide a special {@link SaveContext} when
 *       evaluating the tree passed to {@link Save}. This is because SaveContext 
 *       is only meant to be used for values passed to #save. If this tree modifies
 *       a {@link ContextReference}, then the reference is being dereferenced which 
 *       diverges from a SaveContext. If this tree modifies a {@link Lang$Binding} 
 *       referencing a {@link ContextReference}, then it is kind of in a grey area 
 *       where it feels weird that evaluating the sub-tree invokes special SaveContext
 *       rules which are only really defined for #save.
 */
public final class SaveTreeFromSaveOperator extends SaveTree {

  private static final Logger LOG = Logger.getLogger(SaveTreeFromSaveOperator.class);


  SaveTreeFromSaveOperator(EvalPath evalPath, Tree tree, Type outputType, 
      AppianScriptContext context) {
    super(evalPath, context, tree, outputType, InformsClearObjectCache.shouldClearCacheForTree(tree));
  }

  /**
   * Creates the tree with an explicit clearObjectCache flag.
   */
  SaveTreeFromSaveOperator(EvalPath evalPath, Tree tree,
      Type outputType, AppianScriptContext context, boolean clearObjectCache) {
    super(evalPath, context, tree, outputType, clearObjectCache);
  }

  /**
   * Returns the AppianScriptContext directly since SaveTreeFromSaveOperator is only used
   * as the sub-tree of a {@link Save} operator and does not need to provide any special
   * {@link SaveContext}.
   */
  @Override
  AppianScriptContext getEffectiveContext(Value saveValue) {
    // Never builds a save context and never clears the chain-tree flag.
    return context;
  }

  @Override
  Value evalWithSaveValue(EvalPath evalPath, AppianScriptContext effectiveContext, Tree tree, Value assignValue)
    throws ScriptException {
    try {
      return evalWithSaveValue0(evalPath, tree, assignValue, effectiveContext);
    } catch (InvalidVariableScriptException e) {
      // A reference to the unbound save value on the right side becomes a specific save-binding
      // error. Other invalid variables are rethrown.
      if (Save.SAVE_VALUE.equals(e.getInvalidVariable())) {
        throw new ExpressionRuntimeException(ErrorCode.INVALID_SAVE_BINDING_IN_RIGHT_SIDE,
          new Object[]{String.valueOf(tree)});
      }
      throw e;
    }
  }

  private Value evalWithSaveValue0(EvalPath evalPath, Tree tree, Value assignValue, AppianScriptContext effectiveContext)
    throws ScriptException {
    Value from = tree.eval(evalPath, effectiveContext);

    // Returning null makes SaveTarget.applyTransformations keep the previous value.
    if (from == null || Type.DEFERRED.equals(from.getType())) {
      // Don't modify the save result if we fail validations.
      return null;
    }

    // A plain value is dereferenced once. If it is still a plain non-null value, it replaces the
    // assigned value outright.
    if (!from.isNull() && !Type.ID_REFERENCE.equals(from.getType()) && !Type.TYPE.equals(from.getType())) {
      from = from.dereference();
      if (from == null) {
        return null;
      }
      // A null result, before or after dereferencing, reaches the type check below. It fails there
      // unless its type is Id or Type.
      if (!from.isNull() && !Type.ID_REFERENCE.equals(from.getType()) && !Type.TYPE.equals(from.getType())) {
        return from;
      }
    }

    // Apply the id or type to the assign value.
    Type monadType = from.getType();
    // An Id is resolved to a function and called with assignValue as its only argument.
    if (Type.ID_REFERENCE.equals(monadType)) {
      Id id = (Id) from.getValue();
      if (id == null) {
        // Seems unlikely, but not worth a NPE?
        throw new ExpressionRuntimeException(ErrorCode.SAVE_OPERATOR_RIGHT, new Object[]{String.valueOf(monadType)});
      }
      Evaluable fn = DefaultEvaluable.resolve(id, context);
      Value inputValue = assignValue;
      assignValue = eval(evalPath, fn, assignValue, context);
      if (LOG.isDebugEnabled()) {
        LOG.debug("SaveRequest applies " + fn + " to " + inputValue + " => " + assignValue);
      }
    } else if (Type.TYPE.equals(monadType)) {
      Type type = (Type) from.getValue();
      if (type == null) {
        // Seems unlikely, but not worth a NPE?
        throw new ExpressionRuntimeException(ErrorCode.SAVE_OPERATOR_RIGHT, new Object[]{String.valueOf(monadType)});
      }
      Evaluable fn = new TypeEvaluable<>(type);
      Value inputValue = assignValue;
      assignValue = eval(evalPath, fn, assignValue, context);
      if (LOG.isDebugEnabled()) {
        LOG.debug("SaveRequest applies " + fn + " to " + inputValue + " => " + assignValue);
      }
    } else {
      // Any other type, including a null of an ordinary type, fails.
      throw new ExpressionRuntimeException(ErrorCode.SAVE_OPERATOR_RIGHT, new Object[]{String.valueOf(monadType)});
    }
    return assignValue;
  }


  /**
   * {@link Save} APIs take Ids and Types which must be lifted into an {@link Evaluable}
   * and applied to the incoming assignValue.
   */
  private Value eval(EvalPath evalPath, Evaluable fn, Value arg, AppianScriptContext context)
    throws ScriptException {
      // Single-argument call with no tree passed.
      return fn.eval(evalPath, null, new Value[]{arg}, context);
  }
}
