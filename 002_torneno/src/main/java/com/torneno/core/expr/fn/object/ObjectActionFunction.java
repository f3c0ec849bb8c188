/*
 * Builds an ObjectAction value from a call that uses only keywords. The required name keyword is
 * checked against ObjectActionName, and every other keyword becomes a named parameter. The result
 * is a Record of the ObjectAction type holding a null first slot, the name, and parallel arrays of
 * parameter names and Variant-wrapped values. Positional calls are refused through eval, so only
 * eval0 produces an action.
 */
package com.torneno.core.expr.fn.object;

import com.torneno.core.Constants;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.data.Record;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.sail.ReevaluationMetrics;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.type.cdt.ObjectAction;

import java.util.ArrayList;
import java.util.List;

import com.torneno.core.expr.exceptions.ScriptException;

public class ObjectActionFunction extends Function implements Constants {
    private static final long serialVersionUID = 1L;

    @Override
    public boolean supportsKeywords() {
        return true;
    }

    @Override
    public Value eval0(EvalPath evalPath, String[] keywords, Value[] value, AppianScriptContext context) throws ScriptException {

        // Paired with the stop in the finally block so the body timing closes even when validation
        // throws.
        ReevaluationMetrics.start(ReevaluationMetrics.Kind.BODY);

        check(value, 0);

        try {
            Type actionType = Type.getType(ObjectAction.QNAME);

            // With no keywords, any argument at all is an error; an empty call gets an empty
            // keyword array and then fails below with "action name not specified".
            if (keywords == null) {
                if (value.length != 0) {
                    throw new AppianObjectRuntimeException("keywords required");
                }

                keywords = new String[0];
            }

            int length = keywords.length;
            boolean nameFound = false;
            String name = null;
            List<String> parameterNames = new ArrayList<String>();
            List<Value> parameters = new ArrayList<Value>();

            for (int i = 0; i < length; i++) {
                String keyword = keywords[i];
                if ("name".equals(keyword)) {
                    nameFound = true;
                    if (value[i].isNull()) {
                        throw new AppianObjectRuntimeException("action name cannot be null");
                    }
    
                    // will throw an exception if the name specified is not valid
                    name = value[i].toString(context);
                    // The lookup ignores case and throws for an unknown name, but the stored name
                    // keeps the caller's spelling; if name appears twice, each is checked and the
                    // last one wins.
                    ObjectActionName.getActionNameByExpressionName(name);
                } else {
                    parameterNames.add(keyword);
                    parameters.add(new Variant(value[i]));
                }
            }

            if (!nameFound) {
                throw new AppianObjectRuntimeException("action name not specified");
            }

            // For example, name: "delete", id: 5 gives the name "delete", names ["id"] and values
            // [Variant(5)], with each name and value at the same index.
            Record action = new Record(actionType, new Object[] {
                null,
                name,
                (String[])parameterNames.toArray(new String[parameterNames.size()]),
                (Value[])parameters.toArray(new Value[parameters.size()])
            });

            return actionType.valueOf(action);
        } finally {
            ReevaluationMetrics.stop(ReevaluationMetrics.Kind.BODY);
        }
    }

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
        throw new ExpressionRuntimeException(ErrorCode.KEYWORD_MIXED_WITH_NON_KEYWORD, new Object[] { name });
    }

}
