package com.torneno.core.expr.fn;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Evaluable;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.portable.Value;

/**
 * Mocks a system or plugin function given as an Evaluable.
 */
public class MockPluginFunction extends MockFunction {
  public MockPluginFunction(Tree mockExpression, AppianScriptContext mockExpressionContext, Evaluable function, Id functionId) {
    super(mockExpression, mockExpressionContext, function, functionId);
  }

  @Override
  public String[] getKeywords() {
    /*
    Return an empty array so ordered parameters are not mapped to keywords. Keywords are still received
    if the caller passed them in (fn!plugin_function(a: 1, b: 2)).
     */
    return new String[0];
  }

  /**
   * No default parameters, so missing arguments are not filled in and fv!count reflects only what
   * the caller passed.
   */
  @Override
  protected Value[] getDefaultParameters() {
    return new Value[0];
  }
}
