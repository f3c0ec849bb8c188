/*
 * A debugging function that picks a result and logs every argument at error level before returning
 * that result. The result is the argument of the first "return" keyword, else the last argument,
 * else a Null-typed value when there are none. A keyword beginning with "condition" whose value is
 * a false boolean skips logging but still returns the result. The keyword-free eval routes through
 * the same keyword path with null keywords, and analyze applies the same result choice to
 * structures. Two instance counters record evaluations and actual logging, and toString reports
 * them.
 */
package com.torneno.core.expr.fn.info;

import com.torneno.core.Structure;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.structure.StructureType;

import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The <code>breakpoint</code> function logs its parameters when it is hit
 * and returns the value of the <code>return</code> keyword, or else its last
 * parameter. A <code>condition</code> keyword with a false boolean value
 * skips the logging.
 */
public class Breakpoint extends PublicFunction {
    public static final String FN_NAME = "breakpoint" +"_appian_internal";
    public static final Id FN_ID = new Id(Domain.FN, FN_NAME);
    private static final Logger LOG = LoggerFactory.getLogger(Breakpoint.class);
    private static final long serialVersionUID = 1L;

    /**
     * Incremented on every call to eval0, including calls that a false condition skips.
     */
    private int breakpointFunctionHit = 0;
    /**
     * Incremented only when logging actually runs; the gap from breakpointFunctionHit is the
     * number of skipped hits.
     */
    private int breakpointTriggered = 0;

    @Override
    public boolean supportsKeywords() {
        // Returning true lets named arguments reach eval0 as a keywords array whose entries line
        // up index for index with the values.
        return true;
    }

    /**
     * Counts the trigger, writes a timestamped header, logs each parameter and hands the already
     * chosen result back unchanged.
     */
    private Value breakpoint(AppianScriptContext context, String[] keywords, Value resultOfBreakpoint, Value... params) {
        ++breakpointTriggered;

        log("");
        log("BREAKPOINT at " + new Timestamp(System.currentTimeMillis()) + ":");

        logParams(context, keywords, params);

        log("");
        return resultOfBreakpoint;
    }

    private static void log(String msg) {
        // Every line, including the blank separators, is written at error level.
        LOG.error(msg);
    }

    private static void logParams(AppianScriptContext context, String[] keywords, Value... params) {
        int length = params.length;
        for (int i = 0; i < length; i++) {
            Value p = params[i];
            String msg = p.toString(context);
            // The last parameter is labelled returnValue even when a return keyword picked a
            // different one; three positional parameters log as parameter 1/3, parameter 2/3 and
            // returnValue 3/3.
            String paramName = i==length-1 ? "returnValue":"parameter";
            if (keywords!=null) {
                // With keywords the label wraps the role, so a "return" keyword at index 0 of 2 is
                // logged as "return(parameter) 1/2".
                paramName = keywords[i]+"("+paramName+")";
            }
            log(paramName+" "+(i+1)+"/"+length+" of type " + p.getType().getQName() +" (type id "+ p.getType().getTypeId()+ ") (string length "+msg.length()+"):");
            log(msg);
        }
    }

    @Override
    public Value eval0(EvalPath evalPath, String[] keywords, Value[] value, AppianScriptContext context) throws ScriptException {
        ++breakpointFunctionHit;
        // Default result is the last argument; with no arguments a Null-typed value is used.
        Value resultOfBreakpoint = value.length > 0 ? value[value.length - 1] : Type.NULL.valueOf(null);
        if (keywords != null) {
            for (int i = 0; i < keywords.length; i++) {
                // The break makes only the first "return" keyword count if several are given.
                if ("return".equals(keywords[i])) {
                    resultOfBreakpoint = value[i];
                    break;
                }
            }
        }
        if (keywords!=null) {
            for (int i = 0; i < keywords.length; i++) {
                // Any keyword starting with "condition" qualifies, such as "condition2"; a
                // non-boolean value is ignored rather than treated as false, and the first false
                // one returns without logging or counting a trigger.
                if (keywords[i].startsWith("condition")) {
                    if (Type.BOOLEAN.equals(value[i].getType())) {
                        boolean b = value[i].booleanValue();
                        if (!b) {
                            return resultOfBreakpoint;
                        }
                    }
                }
            }
            // Keywords are passed on so logParams can label each argument by its name.
            resultOfBreakpoint = breakpoint(context, keywords, resultOfBreakpoint, value);
            return resultOfBreakpoint;
        }
        // Reached only without keywords, so every argument is labelled by position alone.
        resultOfBreakpoint = breakpoint(context, null, resultOfBreakpoint, value);
        return resultOfBreakpoint;
    }

    @Override
    public Structure analyze(StructureBindings bindings, String[] keywords, Structure... body) throws ScriptException {
        // The analyzed type is that of the first return keyword's parameter, else that of the last
        // parameter, or Null when there are none.
        if (keywords != null) {
            for (int i = 0; i < keywords.length; i++) {
                if ("return".equals(keywords[i])) {
                    return body[i];
                }
            }
        }
        if (body.length > 0) {
            return body[body.length - 1];
        }
        return new StructureType(Type.NULL);
    }

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
        // Positional calls reuse the keyword-aware path with null keywords, so result choice and
        // logging are the same.
        return eval(evalPath, null, value, context);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        // Both counters are shown so a maintainer can see how many hits were skipped by
        // conditions.
        sb.append("[Breakpoint: breakpointFunctionHit=" + breakpointFunctionHit + ", breakpointTriggered=" + breakpointTriggered + "]");
        return sb.toString();
    }
}
