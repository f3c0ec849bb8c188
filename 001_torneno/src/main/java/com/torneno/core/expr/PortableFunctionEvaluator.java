package com.torneno.core.expr;

import com.torneno.core.expr.portable.Value;

import java.util.Set;

/**
 * Interface for evaluating portable functions
 */
public interface PortableFunctionEvaluator {

    /**
     * @param evalPath the path to this function call relative to the entire expression
     * @param fid the id
     * @param fv the qname path
     * @param name the name of the function
     * @param vs the arguments
     * @param cx the current context
     * @return the value of the function
     * @throws Exception
     */
    Value evaluate(
            EvalPath evalPath,
            Id fid,
            String[] fv,
            String name,
            Value[] vs,
            AppianScriptContext cx) throws Exception;

    /**
     * @param name the name of the function
     * @return the Evaluable
     * @throws Exception
     */
    Evaluable resolve(String name) throws Exception;

    /**
     * @param name name of function
     * @return the Evaluable
     * @throws Exception
     */

    Evaluable resolveAny(String name) throws Exception;

    /**
     * Names of the custom plugin functions this evaluator reports.
     */
    Set<String> getPortableFunctionEvaluatorCustomPluginFunctions();

    /**
     * Names of the functions this evaluator reports as plugin replacements.
     */
    Set<String> getPortableFunctionEvaluatorPluginReplacementFunctions();

    /**
     * @param functionName Name of the function
     * @return String of the pluginKey that belongs to the function
     */
    String getPluginKeyByFunctionName(String functionName);
}
