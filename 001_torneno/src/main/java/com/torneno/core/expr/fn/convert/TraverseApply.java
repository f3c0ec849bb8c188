/*
 * Implements the traverseapply script function, which rewrites every node of a nested value that
 * passes an include filter by calling a given rule or function on it. eval0 reads the arguments
 * and builds a RazeParameters. raze then walks lists and field-addressable values recursively and
 * returns the key paths of the matching nodes, children before their parent. Each path is then
 * selected from the current value, transformed and written back with Data.update. The next path is
 * read from the updated value, so a parent is transformed after its children have already changed.
 */
package com.torneno.core.expr.fn.convert;

import com.torneno.core.Data;
import com.torneno.core.data.FieldAddressable;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Evaluable;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.UpdateMode;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.exceptions.IssuedException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TraverseApply extends Traversal
{
	public static final String FN_NAME = "traverseapply";
	public final static Id FN_ID = new Id(Domain.FN, FN_NAME);

	/**
	 * Argument layout: 0 is the value, 1 is the include filter, 2 is the function to apply and the
	 * optional 3 is the exclude-subtree filter, so three or four arguments are allowed.
	 */
	private static final int  FIELD_INDEX = 0;
	private static final int  INCLUDE_FILTER_INDEX = 1;
	private static final int  APPLY_FUNCTION_INDEX = 2;
	private static final int  MIN_NUMBER_PARAMETERS = 3;
	private static final int  EXCLUDE_FILTER_INDEX = 3;
	private static final int  MAX_NUMBER_PARAMETERS = 4;

	private static final Logger LOG = LoggerFactory.getLogger(TraverseApply.class);

	public TraverseApply(boolean skipIsolatedUis) {
        super(skipIsolatedUis);
    }

	@Override
	protected Value eval0(final EvalPath evalPath, final AppianScriptContext context, final Value[] parametersArray) throws ScriptException {
		checkNumberOfParameters(parametersArray);

		final Evaluable filter = getFilter(parametersArray, INCLUDE_FILTER_INDEX, context);
		final Evaluable excludeSubtreeFilter = getFilter(parametersArray, EXCLUDE_FILTER_INDEX, context);
		final Value field = parametersArray[FIELD_INDEX] ;
		EvalPath applyEvalPath;
		IterationApplier<Evaluable> applier;
		// The function argument must be an Id, which is resolved or else throws, or an Evaluable.
		// Anything else is rejected with its type named in the message.
		final Object applyObject = parametersArray[APPLY_FUNCTION_INDEX].getValue();
		if (applyObject instanceof Id) {
      final Evaluable apply = resolveRuleOrFunction(context, (Id)applyObject);
      applyEvalPath = appendEvaluableReferenceEvalPath(evalPath, parametersArray[APPLY_FUNCTION_INDEX], apply);
      applier = new IterationApplier<Evaluable>(apply);
    }
    else if (applyObject instanceof Evaluable) {
      applyEvalPath = appendEvaluableEvalPath(evalPath, (Evaluable)applyObject);
      applier = new IterationApplier<Evaluable>((Evaluable)applyObject);
    } else {
    	throw new ExpressionRuntimeException("Expected third argument to be rule or function reference, but received type ["+  parametersArray[APPLY_FUNCTION_INDEX].getType() + "]");
    }

		final RazeParameters params = new RazeParameters(applyEvalPath, context, filter, applier, excludeSubtreeFilter);
		// The root, if it passes, gets an empty path and comes last. For example, a list {a, b}
		// where everything passes gives [1], [2], then [].
		final List<List<Value>> updatePaths = raze(params, field, new ArrayList<Value>(), context);
		final Session currentSession = context.getSession();
		Value newField = field;
		// newField is replaced after each update, so later selections see earlier changes.
		for (final List<Value> keywordPath : updatePaths) {
		  final Value[] path = keywordPath.toArray(new Value[keywordPath.size()]);
      final Value valueAtPath = Data.select(newField, path, null, currentSession);
      Value newValueAtPath = valueAtPath;
      // The applier drives the call and supplies an index used to extend the eval path.
      // IssuedException is rethrown, while any other failure is logged and the unchanged value is
      // written back.
      try {
        newValueAtPath = applier.iterate((int index, final Evaluable function) -> {
          return function.eval(applyEvalPath.addLoopingFnPosition(index), null, new Value[] { valueAtPath }, context);
        });
      }
      catch(final IssuedException error) {
        throw error;
      }
      catch (final Exception e) {
        LOG.warn("Error while calling " + applier.getTarget(), e);
      }

      newField = Data.update(newField, path, newValueAtPath, UpdateMode.DROP_VARIANTS, currentSession);
		}
		return newField;
	}

	@Override
	protected void checkNumberOfParameters(final Value[] parametersArray) {
		  check(parametersArray, MIN_NUMBER_PARAMETERS, MAX_NUMBER_PARAMETERS);
	}

	/**
	 * Returns the paths of the matching nodes under field, each prefixed by currentKeywordPath, in
	 * post-order. A node's children are visited before the node itself is tested, and list
	 * elements are visited before fields.
	 */
	private List<List<Value>> raze(final RazeParameters parameters, final Value field, final List<Value> currentKeywordPath, final AppianScriptContext context) throws ScriptException {

		final List<List<Value>> setOfUpdatePaths = new ArrayList<>();

		final Value unwrappedField = field.getRuntimeValue();
		final Object unwrappedObject = unwrappedField.getValue();
		final Type type = unwrappedField.getType();

		// Exclusion only stops the descent. The excluded node itself is still tested against the
		// include filter below.
		final boolean excludeSubtree = checkFilter(parameters.excludeSubtreeFilter, false, parameters.evalPath, unwrappedField, parameters.context);
		if (type.isListType() && unwrappedObject != null && !excludeSubtree) {
			final Object[] fieldArray = (Object[]) unwrappedObject;
			for (int i = 0, length = fieldArray.length; i < length; i++) {

				final List<Value> newKeywordPath = new ArrayList<>(currentKeywordPath);
				// Script list indices are 1-based, so element 0 gets index 1.
				newKeywordPath.add(Type.INTEGER.valueOf(i + 1));

				final Object fieldElementObject = fieldArray[i];
				final Value fieldElement = type.typeOf().valueOf(fieldElementObject);
				final List<List<Value>> subUpdates = raze(parameters, fieldElement, newKeywordPath, context);
				setOfUpdatePaths.addAll(subUpdates);
			}
		}
		if (unwrappedObject instanceof FieldAddressable  && !excludeSubtree) {
		  // Returning here skips the include check, so an isolated UI yields no path for itself or
		  // for any of its fields.
		  if(isIsolatedUi(unwrappedField, parameters.context)){
		    return setOfUpdatePaths;
		  }
			final FieldAddressable subFields = (FieldAddressable) unwrappedObject;
			if (!subFields.isNull()) {
				final int fieldCount = subFields.size();
				final Value keysAsValue =  subFields.getKeysAsValue();
				for (int i = 0; i < fieldCount; i++) {
					final List<Value> newKeywordPath = new ArrayList<>(currentKeywordPath);
					// Keys are read by 1-based position from the key list, so they line up with
					// getValueAtIndex(i).
					final Value key = Data.select(keysAsValue, new Value[] {Type.INTEGER.valueOf(i + 1)}, null, context);
					newKeywordPath.add(key);
					Value subField = subFields.getValueAtIndex(i);
					// A missing sub-value is replaced with a typed null so the recursion and the
					// filters always receive a Value.
					if (subField == null)
						subField = Type.NULL.nullValue();
					final List<List<Value>> subUpdates = raze(parameters, subField, newKeywordPath, context);
					setOfUpdatePaths.addAll(subUpdates);
				}
			}
		}
		// The node's path is added after its descendants' paths; this order is what lets eval0
		// transform children before their parent.
		final boolean pass = checkFilter(parameters.includeFilter, true, parameters.evalPath, unwrappedField, parameters.context);
		if (pass) {
			setOfUpdatePaths.add(currentKeywordPath);
		}
		return setOfUpdatePaths;
	}
}
