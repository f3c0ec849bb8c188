package com.torneno.core.expr.fn.convert;

import com.torneno.core.Constants;
import com.torneno.core.data.FieldAddressable;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Evaluable;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.IssuedException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;

import org.apache.log4j.Logger;

/**
 * Returns the element at which the result of the arbitrary function is 1.
 * Stops and returns once it has reached the first such value.
 * 
 * Signature:
 * traversefind(
 *   field: any,
 *   include_filter: any,
 *   function: rule!or,
 *   exclude_subtree_filter: any | type | rule!or)
 */
public class TraverseFind extends Traversal implements Constants {
    // Required Parameters:
    private static final int FIELD_INDEX = 0;
    private static final int INCLUDE_FILTER_INDEX = 1;
    private static final int APPLY_FUNCTION_INDEX = 2;

    // Optional Parameters:
    private static final int MIN_NUMBER_PARAMETERS = 3;
    private static final int EXCLUDE_FILTER_INDEX = 3;
    private static final int MAX_NUMBER_PARAMETERS = 4;

    private static final Logger LOG = Logger.getLogger(TraverseFind.class);

    public TraverseFind(boolean skipIsolatedUis) {
        super(skipIsolatedUis);
    }

    /**
     * On a match, FoundUiComponentError carries the node out to Traversal.eval. Otherwise the
     * returned field is replaced by null in processResult.
     */
    @Override
    protected Value eval0(EvalPath evalPath, AppianScriptContext context, Value[] parametersArray) throws ScriptException {
        checkNumberOfParameters(parametersArray);

        Evaluable filter = getFilter(parametersArray, INCLUDE_FILTER_INDEX, context);
        Evaluable excludeSubtreeFilter = getFilter(parametersArray, EXCLUDE_FILTER_INDEX, context);
        Value field = parametersArray[FIELD_INDEX];

        Object applyObject = parametersArray[APPLY_FUNCTION_INDEX].getValue();
        EvalPath applyEvalPath;
        IterationApplier<Evaluable> applier;

        if (applyObject instanceof Id) {
            Evaluable apply = resolveRuleOrFunction(context, (Id) applyObject);
            applyEvalPath = appendEvaluableReferenceEvalPath(evalPath, parametersArray[APPLY_FUNCTION_INDEX], apply);
            applier = new IterationApplier<Evaluable>(apply);
        }
        else if (applyObject instanceof Evaluable) {
            applyEvalPath = appendEvaluableEvalPath(evalPath, (Evaluable) applyObject);
            applier = new IterationApplier<Evaluable>((Evaluable) applyObject);
        }
        else {
            throw new ExpressionRuntimeException("Expected third argument to be rule or function reference, but received type ["
                    + parametersArray[APPLY_FUNCTION_INDEX].getType() + "]");
        }

        raze(applyEvalPath, context, field, filter, applier, excludeSubtreeFilter);

        return field;
    }

    @Override
    protected void checkNumberOfParameters(Value[] parametersArray) {
        check(parametersArray, MIN_NUMBER_PARAMETERS, MAX_NUMBER_PARAMETERS);
    }

    /**
     * This recursively moves through all of the nodes of the datastructure, from top to bottom, left to right.
     * It applies the function to each node and stops and returns if the function returns a 1.
     * @throws ScriptException
     */
    protected void raze(EvalPath evalPath, AppianScriptContext context, Value field, Evaluable includeFilter,
            IterationApplier<Evaluable> applier, Evaluable excludeSubtreeFilter) throws ScriptException {
        Value unwrappedField = field.getRuntimeValue();
        Object unwrappedObject = unwrappedField.getValue();
        Type type = unwrappedField.getType();
        

        //The error thrown is caught in Traversal#eval, which returns the UIComponent to the caller
        //Apply the function only if the current node passes the include filter
        boolean pass = checkFilter(includeFilter, true, evalPath, unwrappedField, context);
        if (pass) {
        	Value afterApplyFn = Type.NULL.nullValue();
            try {
            	afterApplyFn  = applier.iterate((position, function) -> function.eval(
                        evalPath.addLoopingFnPosition(position),
                        null,
                        new Value[] { field },
                        context));
            }
            catch (IssuedException e) {
            	throw e;
            }
            catch (Exception e) {
                // If the call fails, afterApplyFn stays a null value, so the match check
                // below does not treat the node as a match.
                LOG.warn("Error while calling " + applier.getTarget(), e);
            }
            
            //If the function that is passed into traverseFind returns an Integer value
            //The value must be 1 to throw a FoundUiComponent error
            //In all other cases it will continue recursively traversing the data structure
            if (afterApplyFn.getValue() instanceof Integer && afterApplyFn.getValue().equals(1)) {
            	// The runtime value is returned, not the original wrapper.
            	throw new FoundUiComponentError(unwrappedField);
            }
        }

        //If the current value is a list
        boolean excludeSubtree = checkFilter(excludeSubtreeFilter, false, evalPath, unwrappedField, context);
        if (type.isListType() && unwrappedObject != null && !excludeSubtree) {

            Object[] fieldArray = (Object[]) unwrappedObject;

            //Iterate over all elements of the list and check them recursively for a Match on the function after checking the include filter
            for (int i = 0, length = fieldArray.length; i < length; i++) {

                Object fieldElementObject = fieldArray[i];
                Value fieldElement = type.typeOf().valueOf(fieldElementObject);

                raze(evalPath, context, fieldElement, includeFilter, applier, excludeSubtreeFilter);
            }
        }

        //If the current value is FieldAddressable
        if (unwrappedObject instanceof FieldAddressable && !excludeSubtree) {
            //Skip the children of any isolated Ui
            if (isIsolatedUi(unwrappedField, context)) {
                return;
            }
            FieldAddressable subFields = (FieldAddressable) unwrappedObject;
            
            //Iterate over all fields and check them recursively for a Match on the function after checking the include filter
            int fieldCount = subFields.getFieldCount();
            for (int i = 0; i < fieldCount; i++) {

                Value subField = subFields.getValueAtIndex(i);

                if (subField == null) {
                    subField = Type.NULL.nullValue();
                }
                raze(evalPath, context, subField, includeFilter, applier, excludeSubtreeFilter);
            }
        }

    }

    /**
     * Reached only when the whole traversal finished without a match.
     */
    @Override
	protected Value processResult(Value value) {
		// if the traverse find function cannot locate the UI component, null is returned from the function
		return Type.NULL.nullValue();
	}

	/**
     * Thrown by raze when a match is found, unwinding the current function evaluation
     */
    @SuppressWarnings("serial")
	protected class FoundUiComponentError extends Error {
    	
    	//The value of the UIComponent that was found
    	private Value uiComponent;
    	
    	public FoundUiComponentError(Value uiComponent) {
    		this.uiComponent = uiComponent;
    	}
    	
    	public Value getUiComponent(){
    		return uiComponent;
    	}
    }
}
