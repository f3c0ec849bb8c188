/*
 * Applies a rule cumulatively along one or more lists and returns every intermediate result, like
 * a running fold. eval resolves the rule from its first argument and checks that the list
 * arguments share one length. It then passes the remaining arguments to op, which hands them to
 * the static trace method. trace feeds each result back as the rule's first argument for the next
 * row. With a seed plus lists, the seed is prepended to the results; with a single list, its first
 * element acts as the seed.
 */
package com.torneno.core.expr.fn.dynamic;

import com.torneno.common.AList;
import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Dynamic;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.rule.Rule;
import com.torneno.core.expr.rule.RuleRepository;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.lang.reflect.Array;
import java.util.List;

public class Trace extends Dynamic implements Constants {

    public Trace() {}

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
        check(value, 2);
        Id rule = null;
        try {
            // An ID reference must name the rule domain or the default domain; any other value is
            // cast to a string and used as a rule name in the rule domain.
            if (value[0].getType().equals(Type.ID_REFERENCE)) {
                rule = (Id) value[0].getValue();
                if (!rule.getDomain().equals(Domain.RULE)
                        && !rule.isDefaultDomain()) {
                    throw new FunctionException("Can only reference rule, not " + rule.getDomain());
                }
            } else {
                String ruleName = Type.STRING.castStorage(value[0], context.getSession());
                rule = new Id(Domain.RULE, ruleName);
            }

            // Coerce a lone value to be a list, so Array.getLength below works on it.
            if (value.length == 2 && !value[1].getType().isListType()) {
                // A lone value such as 5 becomes the one-element list {5}, which trace then
                // returns as {5}.
                Type listType = value[1].getType().listOf();
                value[1] = listType.cast(value[1], context.getSession());
            }
        }
        catch (InvalidTypeException e) {
            // We haven't drawn correct types and can't proceed
            throw new FunctionException("Invalid type: " + e.getMessage(), e);
        }

        String name = rule.getKey();
        // Lookup uses only the key, and a null means no rule of that name is registered, which is
        // raised as an error.
        Rule ruleFunction = RuleRepository.getRuleByName(name);
        if (ruleFunction == null) {
            throw new FunctionException("Could not find rule " + rule);
        }

        // Build list of arguments to pass to the function.
        Value[] body = new Value[value.length - 1];
        // body holds every argument after the rule, so body[0] is either the seed or the only
        // list.
        System.arraycopy(value, 1, body, 0, body.length);

        // Determine the number of iterations of the rule function,
        // and verify that the parameters are all consistent.
        int baseLength = 0;
        // With two or more entries, body[0] is the seed and is not length-checked, while every
        // list from body[1] on must match, so lengths 3 and 4 fail; with one entry, the row count
        // is that list's own length.
        if (body.length > 1) {
            baseLength = Array.getLength(body[1].getValue());
            for (int i = 2; i < body.length; i++) {
                int compareLength = Array.getLength(body[i].getValue());
                if (baseLength != compareLength) {
                    throw new FunctionException("Dynamic function parameters must all be same length, but found lengths " + baseLength + " and " + compareLength);
                }
            }
        } else {
            baseLength = Array.getLength(body[0].getValue());
        }

        // The array from trace is condensed into one list value using the session.
        Value[] resultArray = op(evalPath, ruleFunction, body, baseLength, context);
        return Value.condenseList(resultArray, context.getSession());
    }

    @Override
    public Value[] op(EvalPath evalPath, Rule ruleFunction, Value[] params, int length, AppianScriptContext context) throws ScriptException {
        return trace(evalPath, ruleFunction, params, length, context);
    }

    /**
     * params[0] is the seed when more than one parameter is given; length is the row count, which
     * eval has already checked across the lists.
     */
    public static Value[] trace(EvalPath evalPath, Rule ruleFunction, Value[] params, int length, AppianScriptContext context) throws ScriptException {
        // Turn each parameter into its element type.
        int paramsLength = params.length;
        Value[] ruleParams = new Value[paramsLength];
        Type[] typeOf = new Type[paramsLength];
        try {
            for (int j = 0; j < paramsLength; j++) {
                // Each element type is later used by valueOf to wrap the raw array elements read
                // through Array.get.
                typeOf[j] = params[j].getType().typeOf();
            }
        }
        catch (InvalidTypeException e) {
            // Since we must have a valid type to begin with, this is a bug.
            // Invalid types are rejected when created.
            throw new FunctionException("Invalid type: " + e.getMessage(), e);
        }

        // Nothing to trace without parameters.
        if (params.length == 0)
            return params;

        Value trace;
        List<Value> filteredList = new AList<Value>();

        if (params.length > 1) {
            // The seed goes into the result unchanged.
            trace = params[0];
            filteredList.add(trace);

            // Each row passes the previous result as argument 0 and the row's elements as the
            // rest, so seed 0 over {1,2,3} with an adding rule yields {0,1,3,6}, one entry more
            // than the rows.
            for (int row = 0; row < length; row++) {
                for (int column = 1; column < paramsLength; column++) {
                    Object columnValue = params[column].getValue();
                    Object element = Array.get(columnValue, row);
                    ruleParams[column] = typeOf[column].valueOf(element);
                }
                ruleParams[0] = trace;
                // Keywords are null, so the rule receives its arguments by position only.
                String[] keywords = null;
                trace = ruleFunction.eval(evalPath, keywords, ruleParams, context);
                filteredList.add(trace);
            }
        } else {
            Object columnValue = params[0].getValue();
            // An empty list traces to an empty result.
            if (length == 0)
                return new Value[0];
            // Only two slots are needed here: the running result and the current element.
            ruleParams = new Value[2];

            Object element = Array.get(columnValue, 0);
            // The first element starts the trace, so {1,2,3} with an adding rule yields {1,3,6},
            // the same length as the list; a one-element list returns just that element.
            trace = typeOf[0].valueOf(element);
            filteredList.add(trace);

            for (int row = 1; row < length; row++) {
                ruleParams[0] = trace;

                element = Array.get(columnValue, row);
                ruleParams[1] = typeOf[0].valueOf(element);


                String[] keywords = null;
                trace = ruleFunction.eval(evalPath, keywords, ruleParams, context);

                filteredList.add(trace);
            }
        }


        return (Value[]) filteredList.toArray(new Value[filteredList.size()]);
    }
}
