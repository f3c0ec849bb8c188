/*
 * A SaveTree variant that combine creates for the trees under a save operator, when the operator's
 * source is a save operator. It never binds the save value, and it reports a reference to that
 * value as a specific save-binding error. The right side is evaluated first: an ordinary value is
 * dereferenced and returned. An id reference is resolved to a function, and a type value is
 * wrapped as a TypeEvaluable; either is then applied to the incoming assign value, and that result
 * is returned.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.DefaultEvaluable;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Evaluable;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.InvalidVariableScriptException;
import com.torneno.core.expr.Tree;
import com.torneno.core.op.TypeEvaluable;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import javax.script.ScriptException;

import org.apache.log4j.Logger;

public final class SaveTreeFromSaveOperator extends SaveTree {

    private static final Logger LOG = Logger.getLogger(SaveTreeFromSaveOperator.class);

    SaveTreeFromSaveOperator(EvalPath evalPath, Tree tree, Type outputType, AppianScriptContext context) {
        super(evalPath, tree, outputType, context, clearCacheForTree(tree));
    }
    SaveTreeFromSaveOperator(EvalPath evalPath, Tree tree, Type outputType, AppianScriptContext context, boolean clearObjectCache) {
      super(evalPath, tree, outputType, context, clearObjectCache);
    }

    /** The save value is not bound for trees from a SaveOperator */
    @Override
    AppianScriptContext getEffectiveContext(AppianScriptContext saveTreeContext, Value saveValue) {
        // Because nothing is bound here, a reference to the save value inside the tree fails
        // during evaluation; evalWithSaveValue catches that case below.
        return saveTreeContext;
    }

    @Override
    Value evalWithSaveValue(EvalPath evalPath, Tree tree, Value assignValue, AppianScriptContext effectiveContext) throws ScriptException {
         try {
            return evalWithSaveValue0(evalPath, tree, assignValue, effectiveContext);
        } catch (InvalidVariableScriptException e) {
            // Only a missing save-value binding becomes the right-side binding error, which
            // carries the tree's text; other unknown variables are rethrown unchanged.
            if (Save.SAVE_VALUE.equals(e.getInvalidVariable())) {
                throw new ExpressionRuntimeException(ErrorCode.INVALID_SAVE_BINDING_IN_RIGHT_SIDE, new Object[] { String.valueOf(tree) });
            }
            throw e;
        }
    }

    /**
     * SaveTree evaluation from a SaveOperator should handle right side of SaveOperator similar to evaluation of a SaveOperator object.
     * @param evalPath evalPath to use
     * @param tree tree to use for value
     * @param assignValue assignValue from previous evaluations
     * @param effectiveContext save context to use
     * @throws ScriptException exception on errors
     */
    private Value evalWithSaveValue0(EvalPath evalPath, Tree tree, Value assignValue, AppianScriptContext effectiveContext) throws ScriptException {
        Value from = tree.eval(evalPath, effectiveContext);
        // A null or deferred right side produces no value and nothing to apply.
        if (from == null || Type.DEFERRED.equals(from.getType())) {
            return null;
        }
        // Id references and types are not dereferenced. They are kept so they can be applied as
        // functions below.
        if (!from.isNull() && !Type.ID_REFERENCE.equals(from.getType()) && !Type.TYPE.equals(from.getType())) {
            from = from.dereference(evalPath, context);
            if (from == null) {
                return null;
            }
            // If dereferencing yields an id reference or a type, control falls through and that
            // value is applied as well.
            if (!from.isNull() && !Type.ID_REFERENCE.equals(from.getType()) && !Type.TYPE.equals(from.getType())) {
                // SaveOperator is the same as SaveTree in all other cases.
                return from;
            }
        }
        // A null value also reaches this point, and it throws unless its type is an id reference
        // or a type.
        Type monadType = from.getType();
        if (Type.ID_REFERENCE.equals(monadType)) {
            Id id = (Id) from.getValue();
            if (id == null) {
                throw new ExpressionRuntimeException(ErrorCode.SAVE_OPERATOR_RIGHT, new Object[] { String.valueOf(monadType) });
            }
            // The id is resolved against the stored context, and the function receives the
            // incoming assign value as its only argument.
            Evaluable fn = DefaultEvaluable.resolve(id, context);
            // The input is kept only so that the debug log can show the value before and after the
            // function is applied.
            Value inputValue = assignValue; 
            assignValue = eval(evalPath, fn, assignValue, context);
            if (LOG.isDebugEnabled()) {
                LOG.debug("SaveRequest applies " + fn + " to " + inputValue + " => " + assignValue);
            }
        } else if (Type.TYPE.equals(monadType)) {
            Type type = (Type) from.getValue();
            if (type == null) {
                throw new ExpressionRuntimeException(ErrorCode.SAVE_OPERATOR_RIGHT, new Object[] { String.valueOf(monadType) });
            }
            // A type value is applied the same way, through a TypeEvaluable built for that type.
            Evaluable fn = new TypeEvaluable<Object>(type);
            Value inputValue = assignValue;
            assignValue = eval(evalPath, fn, assignValue, context);
            if (LOG.isDebugEnabled()) {
                LOG.debug("SaveRequest applies " + fn + " to " + inputValue + " => " + assignValue);
            }
        } else {
            throw new ExpressionRuntimeException(ErrorCode.SAVE_OPERATOR_RIGHT, new Object[] { String.valueOf(monadType) });
        }
        // The function's result is returned, not the right side itself.
        return assignValue;
    }

    private Value eval(EvalPath evalPath, Evaluable fn, Value arg, AppianScriptContext context) throws ScriptException {
        // Passes a single-argument array, with null in the second parameter position.
        return fn.eval(evalPath, null, new Value[] { arg }, context);
    }

}
