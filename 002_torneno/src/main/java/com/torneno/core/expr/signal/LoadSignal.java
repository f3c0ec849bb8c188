package com.torneno.core.expr.signal;

import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Tree;

import java.util.List;

import javax.script.ScriptException;

/**
 * fake-load(...) functions must be treated specially. The semantics of fake-load
 * is that the body must be reevaluated to trigger and prerequisite reevaluation,
 * but the overall result must be that of the last body argument. Therefore a custom
 * reevaluation for Load signals must be implemented.<br/>
 */
public class LoadSignal extends SpecialFunctionSignal {

  protected LoadSignal(Tree source, SignalRegistry registry, Tree update, List<Signal> args) {
    super(source, registry, update, args);
  }

  /*
   * (non-Javadoc)
   * @see com.torneno.core.expr.signal.FunctionSignal#reevaluate0(com.torneno.core.expr.EvalPath, com.torneno.core.expr.AppianScriptContext)
   */
  @Override
  protected Value reevaluate0(EvalPath evalPath,
                              AppianScriptContext context) throws ScriptException
  {
    // Taken once, so the same trees that are evaluated are the ones later scheduled.
    final SignalTree[] body = treeSnapshot();
    
    try
    {
      Value<?> newValue = update.eval(evalPath, context, body);
      return newValue;
    }
    finally
    {
      // Runs in finally, so activation is scheduled even when the body throws. If the last
      // argument was never evaluated, it is deactivated like the others. An empty body schedules
      // nothing.
      for (int i = 0; i < body.length; i++)
      {
        Signal signal = body[i].getSignal();
  
        /*
         *  Only the last argument, if it was evaluated, is scheduled for
         *  activation so that future updates to it propagate; all other
         *  arguments are scheduled for deactivation.
         */
        if (i == body.length - 1 && body[i].evaluated() )
        {
          this.scheduleForActivation(signal);
        }
        else
        {
          this.scheduleForDeactivation(signal);
        }
      }
    }
  }
}
