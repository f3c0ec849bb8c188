/*
 * Runs a debug function only when its feature toggle is on, and logs each run before handing off
 * to the subclass. eval calls assertFeatureToggleEnabled, then logUsage, then debugEval, so a
 * disabled function throws before anything is logged or evaluated. Subclasses supply the function
 * id, the toggle value and the real evaluation.
 */
package com.torneno.core.expr.fn;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for internal debug functions. Evaluation is only allowed when the
 * function's feature toggle is enabled, and every use is logged.
 */
public abstract class AbstractDebugFunction extends PublicFunction {

    private static final Logger LOG = LoggerFactory.getLogger(AbstractDebugFunction.class);

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
        assertFeatureToggleEnabled();
        logUsage(context);
        return debugEval(evalPath, value, context);
    }

    public abstract Id getFnId();
    protected abstract Value debugEval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException;
    protected abstract boolean getFeatureToggleValue();

    /**
     * Reads getFeatureToggleValue again on every call and throws a ScriptException naming the
     * function id when it returns false.
     */
    void assertFeatureToggleEnabled() throws ScriptException {
        final boolean featureToggleValue = getFeatureToggleValue();
        if (!featureToggleValue) {
            throw new ScriptException("The debug function: " + getFnId() + " is not enabled.");
        }
    }

    /**
     * Logs at info level with the context's effective username, so the user recorded is the one
     * the context acts as.
     */
    void logUsage(AppianScriptContext context) {
        final String username = context.getEffectiveUsername();
        final String fnName = getFnId().toString();
        // Date.toString renders the current time in the JVM default time zone.
        final String now = new Date().toString();
        LOG.info("Appian internal debug function [{}] run by {} at {}", fnName, username, now);
    }
}
