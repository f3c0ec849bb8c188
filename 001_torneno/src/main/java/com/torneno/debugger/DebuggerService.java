package com.torneno.debugger;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Tree;
import com.torneno.debugger.action.DebuggerAllowedActions;

/**
 * Expression evaluation calls these hooks. NoOpDebuggerService accepts every call without pausing.
 */
public interface DebuggerService {

  /**
   * Evaluates whether the debugger should pause expression evaluation at the tree node specified with
   * {@code currentTree}, allowing all debugger actions. In the event the debugger should pause, this method may
   * call other methods defined on {@link com.torneno.debugger.DebuggerService}.
   *
   * @param currentTree The expression tree about to be evaluated.
   * @param context A context of the currently executing expression tree.
   * @param currentPath An object representing the path to the current tree from the server expression.
   */
  default void checkForAndExecuteDebuggerActions(Tree currentTree,
      AppianScriptContext context,
      EvalPath currentPath) {
    // The three-argument form always passes ALL. Implementations only need the four-argument
    // method, and overriding this one would change what callers without an explicit set are
    // allowed.
    checkForAndExecuteDebuggerActions(currentTree, context, currentPath, DebuggerAllowedActions.ALL);
  }

  /**
   * Evaluates whether the debugger should pause expression evaluation at the tree node specified with
   * {@code currentTree}. In the event the debugger should pause, this method may call other methods defined on
   * {@link com.torneno.debugger.DebuggerService}. The {@code DebuggerAction}s supported by implementations of this
   * method may depend on the {@link DebuggerAllowedActions} provided to the
   * {@link DebuggerService#checkForAndExecuteDebuggerActions(
   * Tree, AppianScriptContext, EvalPath, DebuggerAllowedActions)} method.
   *
   * @param currentTree The expression tree about to be evaluated.
   * @param context A context of the currently executing expression tree.
   * @param currentPath An object representing the path to the current tree from the server expression.
   * @param allowedActions The currently allowed {@code DebuggerAction}s.
   */
  void checkForAndExecuteDebuggerActions(Tree currentTree,
      AppianScriptContext context,
      EvalPath currentPath,
      DebuggerAllowedActions allowedActions);

  /**
   * Clears any debugger state associated with the current evaluation cycle. This will allow actions previously paused
   * on (i.e. the step action) to pause again during the next evaluation.
   */
  void clearEvaluationCycleDebuggerState();
}
