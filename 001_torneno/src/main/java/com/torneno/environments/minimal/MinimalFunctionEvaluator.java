/*
 * Looks up functions in the evaluation environment's function repository and runs them, with no
 * plugin functions. evaluate resolves the name through getFunction and calls eval with the same
 * path, keywords, parameters and context. getFunction tries the repository's Java-only functions
 * first, falls back to resolve, then checks keyword support. The repository is fetched from
 * EvaluationEnvironment on every call and never held.
 */
package com.torneno.environments.minimal;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Evaluable;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.PortableFunctionEvaluator;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.core.expr.portable.repository.FunctionRepository;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.Collections;
import java.util.Set;

public class MinimalFunctionEvaluator implements PortableFunctionEvaluator {

  /**
   * Evaluates the function {@code functionName} with the given parameters.
   */
  @Override
  public Value evaluate(EvalPath evalPath, Id bindingTarget, String[] keywords, String functionName, Value[] parameters, AppianScriptContext ctx)
      throws Exception {
    Evaluable fn = getFunction(keywords, functionName);
    return fn.eval(evalPath, keywords, parameters, ctx);
  }

  private Evaluable getFunction(String[] keywords, String functionName) throws Exception {
    Evaluable fn = EvaluationEnvironment.getFunctionRepository().getJavaOnlyFunction(functionName);
    // The Java-only lookup wins. The general lookup through resolve runs only when it gives null.
    if (fn == null) {
      fn = resolve(functionName);
    }

    // An unknown name raises ExpressionRuntimeException. Keywords given to a function that doesn't
    // accept them raise AppianRuntimeException with KEYWORD_UNSUPPORTED. A null keywords array
    // skips the keyword check.
    if (fn == null) {
      throw new ExpressionRuntimeException("The function '" + functionName + "' is unavailable.");
    } else if (keywords != null && !fn.supportsKeywords()) {
      throw new AppianRuntimeException(ErrorCode.KEYWORD_UNSUPPORTED, functionName);
    }
    return fn;
  }

  /**
   * Finds a function with name {@code functionName}.
   */
  @Override
  public Evaluable resolve(String functionName) throws Exception {
    return EvaluationEnvironment.getFunctionRepository().getFunction(functionName);
  }

  @Override
  public Evaluable resolveAny(String functionName) throws Exception {
    // Unlike resolve, searches the repository with SearchMode.ANY.
    return EvaluationEnvironment.getFunctionRepository().getFunction(functionName, FunctionRepository.SearchMode.ANY);
  }

  /**
   * Returns a set of the plugin function qualified names.
   */
  @Override
  public Set<String> getPortableFunctionEvaluatorCustomPluginFunctions() {
    // Always empty, as is the replacement-function set below.
    return Collections.emptySet();
  }

  /**
   * Returns a set of the plugin replacement function qualified names.
   */
  @Override
  public Set<String> getPortableFunctionEvaluatorPluginReplacementFunctions() {
    return Collections.emptySet();
  }

  /**
   * No function comes from a plugin, so none has a plugin key.
   */
  @Override
  public String getPluginKeyByFunctionName(String functionName) {
    return null;
  }


}
