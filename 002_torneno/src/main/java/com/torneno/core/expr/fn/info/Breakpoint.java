package com.torneno.core.expr.fn.info;

import com.torneno.core.Constants;
import com.torneno.core.Structure;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.structure.StructureType;

import java.sql.Timestamp;

import org.apache.log4j.Logger;

/**
 * Logs its arguments when its conditions allow, then returns a chosen value. Logging never changes
 * the result.
 */
public class Breakpoint extends Function implements Constants {

    public static final String FN_NAME = "breakpoint_appian_internal";
    public static final Id FN_ID = new Id(Domain.FN, FN_NAME);

    private static final Logger LOG = Logger.getLogger(Breakpoint.class);
    private static final long serialVersionUID = 1L;

    /**
     * Per-instance counters shown by toString: calls to eval0 versus breakpoints that actually
     * logged.
     */
    private int breakpointFunctionHit = 0;
    private int breakpointTriggered = 0;

    @Override
    public boolean supportsKeywords() {
        return true;
    }

    private Value breakpoint(AppianScriptContext context, String[] keywords,
            Value resultOfBreakpoint, Value... params) {
        breakpointTriggered++;

        log("");
        log("BREAKPOINT at " + new Timestamp(System.currentTimeMillis()) + ":");
        logParams(context, keywords, params);
        log("");
        return (resultOfBreakpoint);
    }

    private static void log(String msg) {
        LOG.error(msg);
    }

    private static void logParams(AppianScriptContext context, String[] keywords, Value... params) {
        int length = params.length;
        for (int i = 0; i < length; i++) {
            Value param = params[i];
            String msg = param.toString(context);

            // :TRICKY: because returnVal is evaluated as a paramter
            // we have to add a special case for it in order to get
            // the desired return value syntax to work breakpoint(x, y, val=5)
            // in this sample x & y are the params [and would be labeled as
            // such] and val
            // would be labeled also correctly as a val(returnValue)
            //
            String paramName = (i == length - 1) ? "returnValue" : "parameter";
            // Keywords are read in parallel with params, so keywords[i] names params[i].
            if (keywords != null) {
                paramName = keywords[i] + "(" + paramName + ")";
            }
            log(paramName + " " + (i + 1) + "/" + length + " of type " + param.getType().getQName() + " (type id " + param.getType().getTypeId() + ") (string length " + msg.length() + "):");
            log(msg);
        }
    }

    @Override
    public Value eval0(EvalPath evalPath, String[] keywords, Value[] value, AppianScriptContext context) throws ScriptException {
        breakpointFunctionHit++;

        // Returns the last argument by default, or null when there are none.
        Value resultOfBreakpoint = value.length > 0 ? value[value.length - 1]
            : Type.NULL.valueOf(null);

        // :TRICKY: other/return keywords can be anything not just boolean
        if (keywords != null) {
            // grab the keyword parameter that should be the returnValue
            // resultOfBreakpoint
            for (int i = 0; i < keywords.length; i++) {
                // A keyword named return overrides the default. The first match wins.
                if ("return".equals(keywords[i])) {
                    resultOfBreakpoint = value[i];
                    break;
                }
            }
        }

        if (keywords != null) {
            for (int i = 0; i < keywords.length; i++) {
                // Process a conditionN=<boolean-expr> keyword.
                if (keywords[i].startsWith("condition") && Type.BOOLEAN.equals(value[i].getType())) {

                    // The first boolean condition which is false will cause
                    // evaluation
                    // of the expression to be skipped, regardless of the
                    // truth-values
                    // of any other conditions.
                    if (value[i].booleanValue() == false) {
                        // The chosen return value still comes back even though nothing is logged.
                        return (resultOfBreakpoint);

                    }

                }
            }

            resultOfBreakpoint = breakpoint(context, keywords,
                resultOfBreakpoint, value);

        } else {
            // :TRICKY: no keyword arguments so the first parameter is the
            // condition

            if (value.length > 0 && value[0].getType().equals(Type.BOOLEAN)) {
                // The positional condition is also logged, and if it is the only argument it is
                // the return value too.
                if (value[0].booleanValue()) {
                    resultOfBreakpoint = breakpoint(context, keywords,
                        resultOfBreakpoint, value);
                }
                // else skip breakpoint
            } else {
                // no boolean condition given, so always break
                resultOfBreakpoint = breakpoint(context, keywords,
                    resultOfBreakpoint, value);
            }
        }

        return (resultOfBreakpoint);

    }

    @Override
    public Structure analyze(StructureBindings bindings, String[] keywords,
            Structure... body) throws ScriptException {
        if (body.length > 0) {
            // Mirrors the eval default of returning the last argument, or the null type when there
            // are no arguments.
            return (body[body.length - 1]);
        }
        return (new StructureType(Type.NULL));
    }

    @Override
    public Value eval(EvalPath evalPath, Value[] value,
            AppianScriptContext context) throws ScriptException {
        return (eval(evalPath, null, value, context));
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[Breakpoint: " +
                "breakpointFunctionHit=" + breakpointFunctionHit +
                ", breakpointTriggered=" + breakpointTriggered + "]");
        return sb.toString();
    }

}
