/*
 * Applies a rule or function to every node of a nested value that passes an include filter, and
 * returns the rewritten value. raze walks the value and returns each selected node's key path in
 * post-order, children before their parent. Each path is read from the progressively updated
 * value, passed to the apply target and written back with Update.update, so a parent's call sees
 * its already rewritten children. A failing call leaves its node as it was, except an
 * IssuedException, which propagates.
 */
package com.torneno.core.expr.fn.convert;

import com.torneno.core.Constants;
import com.torneno.core.data.FieldAddressable;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Evaluable;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.IssuedException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.op.Select;
import com.torneno.core.op.Update;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.portable.common.Session;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * TraverseApply function.
 */
public class TraverseApply extends Traversal implements Constants {
    public static final String FN_NAME = "traverseapply";
    public static final Id FN_ID = new Id(Domain.FN, FN_NAME);

    // Required Parameters:
    private static final int FIELD_INDEX = 0;
    private static final int INCLUDE_FILTER_INDEX = 1;
    private static final int APPLY_FUNCTION_INDEX = 2;

    // Optional Parameters:
    private static final int MIN_NUMBER_PARAMETERS = 3;
    private static final int EXCLUDE_FILTER_INDEX = 3;
    private static final int MAX_NUMBER_PARAMETERS = 4;

    private static final Logger LOG = Logger.getLogger(TraverseApply.class);

    public TraverseApply(boolean skipIsolatedUis) {
        super(skipIsolatedUis);
    }

    @Override
    protected Value eval0(EvalPath evalPath, AppianScriptContext context, Value[] parametersArray) throws ScriptException {
        checkNumberOfParameters(parametersArray);

        // When absent, the include filter selects every node and the exclude filter excludes none,
        // because raze passes true and false as their ifNull defaults.
        Evaluable filter = getFilter(parametersArray, INCLUDE_FILTER_INDEX, context);
        Evaluable excludeSubtreeFilter = getFilter(parametersArray, EXCLUDE_FILTER_INDEX, context);
        Value field = parametersArray[FIELD_INDEX];

        Object applyObject = parametersArray[APPLY_FUNCTION_INDEX].getValue();
        EvalPath applyEvalPath;
        IterationApplier<Evaluable> applier;

        // An Id is resolved and recorded in the eval path as a reference, and an inline Evaluable
        // is recorded directly; any other argument type aborts the call.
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

        // The empty starting path addresses the whole field, so when the root passes the include
        // filter its path comes last. For example, {a: [x, y]} with no include filter yields the
        // paths [a,1], [a,2], [a], [].
        List<List<Value>> updatePaths = raze(applyEvalPath, context, field, filter, excludeSubtreeFilter, new ArrayList<Value>());

        Session currentSession = context.getSession();

        Value newField = field;

        for (List<Value> keywordPath : updatePaths) {
            Value[] path = keywordPath.toArray(new Value[keywordPath.size()]);
            // Selecting from newField rather than field lets each outer path see the updates
            // already made beneath it.
            Value valueAtPath = Select.select(newField, path, null, currentSession);
            Value newValueAtPath = valueAtPath;
            try {
                // Each call gets the node's current value as its only argument and an eval path
                // tagged with the applier's looping position.
                newValueAtPath = applier.iterate((position, function) -> function.eval(
                        applyEvalPath.addLoopingFnPosition(position),
                        null,
                        new Value[] { valueAtPath },
                        context));
            }
            catch (IssuedException e) {
                // An IssuedException ends the whole evaluation. Any other failure is only logged,
                // and newValueAtPath keeps valueAtPath, so the update below writes the node back
                // unchanged.
                throw e;
            }
            catch (Exception e) {
                LOG.warn("Error while calling " + applier.getTarget(), e);
            }
            newField = Update.update(newField, path, newValueAtPath, false, currentSession);
        }
        return newField;
    }

    @Override
    protected void checkNumberOfParameters(Value[] parametersArray) {
        check(parametersArray, MIN_NUMBER_PARAMETERS, MAX_NUMBER_PARAMETERS);
    }

    /**
     * Builds key paths recursively: a list element appends its 1-based index as an integer, and a
     * field-addressable child appends its field key as a string. A matching exclude filter stops
     * descent into the node's children, but the node itself is still checked against the include
     * filter.
     */
    protected List<List<Value>> raze(EvalPath evalPath, AppianScriptContext context, Value field, Evaluable includeFilter,
            Evaluable excludeSubtreeFilter, List<Value> currentKeywordPath)
            throws ScriptException {
        List<List<Value>> setOfUpdatePaths = new ArrayList<List<Value>>();

        Value unwrappedField = field.getRuntimeValue();
        Object unwrappedObject = unwrappedField.getValue();
        Type type = unwrappedField.getType();

        boolean excludeSubtree = checkFilter(excludeSubtreeFilter, false, evalPath, unwrappedField, context);

        if (type.isListType() && unwrappedObject != null && !excludeSubtree) {

            Object[] fieldArray = (Object[]) unwrappedObject;

            for (int i = 0, length = fieldArray.length; i < length; i++) {
                List<Value> newKeywordPath = new ArrayList<Value>(currentKeywordPath);
                newKeywordPath.add(Type.INTEGER.valueOf(Integer.valueOf(i + 1)));

                Object fieldElementObject = fieldArray[i];
                // Elements are held as raw objects and are rewrapped with the list type's element
                // type before recursing.
                Value fieldElement = type.typeOf().valueOf(fieldElementObject);

                List<List<Value>> subUpdates = raze(evalPath, context, fieldElement, includeFilter, excludeSubtreeFilter, newKeywordPath);

                setOfUpdatePaths.addAll(subUpdates);
            }
        }

        if (unwrappedObject instanceof FieldAddressable && !excludeSubtree) {
            // An isolated UI returns early: its fields are not visited and the component itself is
            // never offered to the include filter, so no path at or inside it is produced.
            if (isIsolatedUi(unwrappedField, context)) {
                return setOfUpdatePaths;
            }
            FieldAddressable subFields = (FieldAddressable) unwrappedObject;

            int fieldCount = subFields.getFieldCount();
            for (int i = 0; i < fieldCount; i++) {
                List<Value> newKeywordPath = new ArrayList<Value>(currentKeywordPath);
                newKeywordPath.add(Type.STRING.valueOf(subFields.getFieldKeys()[i]));

                Value subField = subFields.getValueAtIndex(i);

                // A missing field value is replaced by a null Value, so the recursive call can
                // still unwrap it and test it against the filters.
                if (subField == null) {
                    subField = Type.NULL.nullValue();
                }
                List<List<Value>> subUpdates = raze(evalPath, context, subField, includeFilter, excludeSubtreeFilter, newKeywordPath);

                setOfUpdatePaths.addAll(subUpdates);
            }
        }

        // The node's own path is added after its children's, giving the post-order that the update
        // loop in eval0 relies on.
        boolean pass = checkFilter(includeFilter, true, evalPath, unwrappedField, context);
        if (pass) {
            setOfUpdatePaths.add(currentKeywordPath);
        }

        return setOfUpdatePaths;
    }
}
