package com.torneno.core.expr.fn;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.AppianScriptException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public abstract class GetPositionalParentIndex extends Function {

  /**
   * Number of ancestors inspected when no integer argument is given.
   */
  private static final int DEFAULT_MAX_UPWARD_TRAVERSAL = 5;

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    final String parentRuleName = getPositionalParentRuleName();
    final int maxUpwardTraversal = getEffectiveMaxUpwardTraversal(value, DEFAULT_MAX_UPWARD_TRAVERSAL);
    final EvalPath parentRuleEvalPath = getParentRuleEvalPath(evalPath, parentRuleName, maxUpwardTraversal);
    // The position is read from the segment directly above the matched rule. A non-Long segment
    // there means the rule was not evaluated as a list item.
    final EvalPath indexEvalPath = parentRuleEvalPath.getParent();

    final Object parentSegment = indexEvalPath.getSegment();
    if (!(parentSegment instanceof Long)) {
      return onParentSegmentIncorrectType(parentRuleName);
    }

    // A zero-based segment of 2 yields a one-based position of 3.
    final Long parentRuleIndex = (Long) parentSegment;

    // Value is offset by one to account for the fact that path indices are zero indexed
    // but element positions are expected to be one indexed
    return Type.INTEGER.valueOf(Integer.valueOf(parentRuleIndex.intValue() + 1));
  }

  private int getEffectiveMaxUpwardTraversal(Value[] value, int defaultMaxUpwardTraversal) {
    // An explicit integer argument overrides the default traversal limit
    if (value.length == 0 || !Type.INTEGER.equals(value[0].getType())) {
      // No argument, or a first argument of any type other than integer, uses the default limit of
      // 5.
      return defaultMaxUpwardTraversal;
    }

    return value[0].intValue();
  }

  /**
   * By default this throws, and subclasses may return a value instead.
   */
  protected Value onParentSegmentIncorrectType(String parentRuleName) {
    throw new AppianScriptException(String.format("%s was not invoked in the context of a list", parentRuleName));
  }

  /**
   * Travel up to maxUpwardTraversal times attempting to locate the specified parent's eval path. If found, the path is returned.
   * Otherwise, an exception is thrown. The evalPath is considered found when doesCurrentEvalPathMatch
   * accepts the current eval path for the given parent rule name.
   */
  private EvalPath getParentRuleEvalPath(EvalPath evalPath, String parentRuleName, int maxUpwardTraversal) {
    // The search starts at the parent, so the function's own path segment is never tested.
    EvalPath curr = evalPath.getParent();
    // A limit of zero or less skips the loop and always throws.
    for (int i = 0; i < maxUpwardTraversal; i++) {
      if (doesCurrentEvalPathMatch(parentRuleName, curr)) {
        return curr;
      }
      curr = curr.getParent();
    }

    throw new AppianScriptException(
        String.format("Unable to locate %s evalPath within %d attempts", parentRuleName, maxUpwardTraversal)
    );
  }

  protected abstract boolean doesCurrentEvalPathMatch(String parentRuleName, EvalPath currentEvalPath);

  protected abstract String getPositionalParentRuleName();

}
