/*
 * Evaluates a field's tree lazily through the memoizing LazyTreeReferable and converts the result
 * to a target type. The tree is given toType as its output type, evaluated, dereferenced, cast to
 * toType's storage and wrapped again as a value of toType. A null keyword gives a null id and
 * rules out assignment results.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.DefaultEvaluable;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.ParseId;
import com.torneno.core.expr.Tree;
import com.torneno.sail.ReevaluationMetrics;

import javax.script.ScriptException;

/**
 * A referable that performs type conversion on the evaluated value.
 */
public class LazyFieldReferable extends LazyTreeReferable {
  private final Type toType;
  private final String keyword;

  public LazyFieldReferable(EvalPath evalPath, String keyword, Tree tree, Type toType, AppianScriptContext context,
      ReevaluationMetrics.Metrics metrics) {
    super(evalPath, keyword != null ? new Id(keyword) : null, tree, context, metrics);
    this.toType = toType;
    this.keyword = keyword;
  }

  @Override
  protected Value eval() throws ScriptException {
    // Assignment results are allowed only when a keyword was supplied.
    Value argValue = evalTreeOrValue(evalPath, toType, tree, context, keyword != null, null);
    Value examine = argValue.dereference(evalPath, context);
    return toType.valueOf(toType.castStorage(examine, context));
  }

  private Value evalTreeOrValue(EvalPath evalPath, Type to, Tree tree, AppianScriptContext context,
      boolean allowKeywords, ParseId parseId) throws ScriptException {
    tree.setOutputType(to);
    Value argValue = tree.eval(evalPath, context);

    // Without a keyword, a Value.Assignment result is rejected with IllegalArgumentException
    // before any conversion.
    if (!allowKeywords && argValue instanceof Value.Assignment) {
      throw new IllegalArgumentException("Cannot perform assignment on parameters in type construction");
    }

    // A deferred result raises the SwitchToProjection signal before anything is returned.
    if (argValue != null && Type.DEFERRED.equals(argValue.getType())) {
      DefaultEvaluable.SwitchToProjection.signal();
    }

    return argValue;
  }
}
