package com.torneno.core.expr;

import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.tree.Args;
import com.torneno.core.expr.tree.TreeEvaluable;

/**
 * Stores the result of a tree whose span starts on the line being debugged.
 * If no result has been stored yet, also stores the result of a tree whose prepended
 * or appended source is on the line being debugged.
 *
 * <p>Example: evaluating</p>
 * <pre>{@code
 * a(
 *   b(),
 *   c()
 * )
 * }</pre>
 * will yield the result of b if debugging on line 2 or the result of c if debugging on line 3.
 */
public final class ExpressionDebuggingResultHandler implements EvaluationResultHandler {

  private int debugSourceLine;
  private Value debugResult;

  public ExpressionDebuggingResultHandler(int debugSourceLine) {
    this.debugSourceLine = debugSourceLine;
  }

  @Override
  public void onEvalSuccessful(final Tree tree, EvalPath evalPath, Value result) {
    if (shouldStoreResult(tree)) {
      debugResult = result;
    }
  }

  private boolean shouldStoreResult(Tree tree) {
    // A tree whose span starts on the debug line always wins and overwrites any earlier result, so
    // the last such tree evaluated is what gets kept.
    boolean onDebuggingLine = debugSourceLine == tree.getSpanLine();
    if (onDebuggingLine) {
      return true;
    }
    // Prepended or appended source lines are only a fallback, and they count only while nothing
    // has been stored yet.
    if (debugResult != null) {
      return false;
    }

    TokenText prependToken = null;
    TokenCollection prependedSourceTokens = tree.getPrependedSourceTokens();
    if (prependedSourceTokens != null && prependedSourceTokens.size() > 0) {
      prependToken = prependedSourceTokens.getFirst();
    }
    TokenText appendToken = null;
    TokenCollection appendedSourceTokens = tree.getAppendedSourceTokens();
    if (appendedSourceTokens != null && appendedSourceTokens.size() > 0) {
      appendToken = appendedSourceTokens.getFirst();
    }

    // When the tree carries no tokens of its own, the prepend and append source of its argument
    // list is used instead.
    if (prependToken == null) {
      prependToken = getSpanFromArgsPrepend(tree);
    }

    if (appendToken == null) {
      appendToken = getSpanFromArgsAppend(tree);
    }

    // Each token that is found is checked on its own, so a match on either line is enough.
    if (prependToken != null || appendToken != null) {
      // compare the debug line against both the prepended and the appended source lines
      return (prependToken != null && debugSourceLine == prependToken.line)
          || (appendToken != null && debugSourceLine == appendToken.line);
    }

    return false;
  }

  /**
   * Returns null unless the tree is a TreeEvaluable with non-null arguments.
   */
  private TokenText getSpanFromArgsAppend(Tree tree) {
    if (tree instanceof TreeEvaluable) {
      Args args = ((TreeEvaluable)tree).getArgs();
      if (args != null) {
        return args.getAppendSource();
      }
    }
    return null;
  }

  private TokenText getSpanFromArgsPrepend(Tree tree) {
    if (tree instanceof TreeEvaluable) {
      Args args = ((TreeEvaluable)tree).getArgs();
      if (args != null) {
        return args.getPrependSource();
      }
    }
    return null;
  }

  /**
   * A failed evaluation leaves no result to show for its line.
   */
  @Override
  public void onEvalFailure(final Tree tree, EvalPath evalPath, Throwable e) {
  }

  /**
   * Debugging runs on a designer's expression, never inside a system rule.
   */
  @Override
  public boolean getIsInsideSysRule() {
    return false;
  }

  public Value getDebugResult() {
    return debugResult;
  }

  public int getDebugSource() {
    return debugSourceLine;
  }
}
