/*
 * Implements DebuggerService with empty methods, so evaluation never pauses and there is no
 * per-cycle state to clear. The inherited three-argument default delegates here with ALL and also
 * does nothing.
 */
package com.torneno.debugger.minimal;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Tree;
import com.torneno.debugger.DebuggerService;
import com.torneno.debugger.action.DebuggerAllowedActions;

public class NoOpDebuggerService implements DebuggerService {
  @Override
  public void checkForAndExecuteDebuggerActions(Tree currentTree, AppianScriptContext context, EvalPath currentPath, DebuggerAllowedActions allowedActions) {}

  @Override
  public void clearEvaluationCycleDebuggerState() {}
}
