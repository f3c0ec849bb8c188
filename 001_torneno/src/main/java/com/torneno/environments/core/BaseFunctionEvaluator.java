/*
 * Finds a function by name and evaluates it with the given parameters and keywords. evaluate hands
 * lookup to getFunction, which first tries the environment repository's Java-only functions. It
 * then calls resolve, which tries the repository's regular functions and then the
 * plugin-replacement repository. A lookup that ends in null, or a keyword call to a function
 * without keyword support, fails before evaluation. The plugin queries answer with empty sets and
 * a null key.
 */
package com.torneno.environments.core;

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

public class BaseFunctionEvaluator implements PortableFunctionEvaluator {

  @Override
  public Value evaluate(EvalPath evalpath, Id bindingTarget, String[] keywords, String functionName, Value[] parameters, AppianScriptContext asc) throws Exception {
    Evaluable f = getFunction(evalpath, bindingTarget, asc, keywords, functionName);
    return f.eval(evalpath, keywords, parameters, asc);
  }

  /**
   * Lookup order matters: a Java-only function with a given name shadows any regular or
   * plugin-replacement function of the same name.
   */
  private Evaluable getFunction(EvalPath evalPath, Id bindingTarget, AppianScriptContext ctx, String[] keywords, String functionName) throws Exception {
    Evaluable function = EvaluationEnvironment.getFunctionRepository().getJavaOnlyFunction(functionName);
    if (function == null) {
      function = resolve(functionName);
    }

    if (function == null) {
      throw new ExpressionRuntimeException(FunctionEvaluatorUtils.getFunctionNotFoundErrorMessage(evalPath, bindingTarget, ctx));
    }
    else if (keywords != null && !function.supportsKeywords()) {
      throw new AppianRuntimeException(ErrorCode.KEYWORD_UNSUPPORTED, functionName);
    }

    return function;
  }

  @Override
  public Evaluable resolve(String functionName) throws Exception {
    Evaluable function = EvaluationEnvironment.getFunctionRepository().getFunction(functionName);
    return function != null ? function : EvaluationEnvironment.getPluginReplacementFunctionRepository().getFunction(functionName);
  }

  @Override
  public Evaluable resolveAny(String functionName) throws Exception {
    // Unlike resolve, this searches only the main repository, in its ANY mode, and never falls
    // back to plugin replacements.
    FunctionRepository repository = EvaluationEnvironment.getFunctionRepository();
    return repository.getFunction(functionName, FunctionRepository.SearchMode.ANY);
  }

  @Override
  public Set<String> getPortableFunctionEvaluatorCustomPluginFunctions() {
    return Collections.emptySet();
  }

  @Override
  public Set<String> getPortableFunctionEvaluatorPluginReplacementFunctions() {
    return Collections.emptySet();
  }

  @Override
  public String getPluginKeyByFunctionName(String name) {
    return null;
  }
}
