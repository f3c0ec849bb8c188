/*
 * Returns its last argument unchanged and, on the final evaluation pass, registers every earlier
 * non-null argument as a timer on the top parent context. Each timer is keyed by the name read
 * through TIMER_NAME_PATH. Keyword calls enter through eval0. It moves the "expression" argument
 * to the last slot and packs the other arguments, in order, before it. It then defers to eval, so
 * both call styles share one argument layout.
 */
package com.torneno.core.expr.fn.async;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.ArrayList;
import java.util.List;

/**
 * The SYS function keeps track of any timers specified by the underlying SAILs.
 *
 */
public class WithSchedulableTimers extends Function {
  public static final Id FN_ID = new Id(Domain.SYS,"withSchedulableTimers");
  /**
   * Selector path given to Value.select to read the name string out of each timer value.
   */
  private static final Value[] TIMER_NAME_PATH =
      new Value[] { Type.STRING.valueOf("@attributes"), Type.STRING.valueOf("@anyAttribute"), Type.STRING.valueOf("_timerName") };

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    check(value, 1);

    // Collect the timers passed before the final expression argument.
    if (value.length != 1 && evalPath.isFinalEvalPass()) {
      // Every argument but the last is a candidate timer, so a single-argument call has none and
      // skips this block.
      int numTimers = value.length - 1;
      List<String> timerNames = new ArrayList<>(numTimers);
      List<Value> timerValues = new ArrayList<>(numTimers);
      for (int i=0; i < numTimers; i++) {
        Value timerValue = value[i];
        // Null timers are dropped, so the name and value lists stay paired index by index over the
        // non-null entries only.
        if (!Value.isNull(timerValue)) {
          String timerName = Type.STRING.castStorage(timerValue.select(TIMER_NAME_PATH, context), context);
          timerNames.add(timerName);
          timerValues.add(timerValue);
        }
      }
      // Add name and timer definition to timers map in parent context
      if (timerNames.size() > 0) {
        // The parallel arrays go to the top-level parent, not to the current context. The name at
        // index i belongs to the timer at index i.
        context.getAppianTopParent().addTimers(timerNames.toArray(new String[0]),
          timerValues.toArray(new Value[0]));
      }
      // Both branches return the final argument, whether or not timers were recorded on this pass.
      return value[value.length - 1];
    } else {
      return value[value.length - 1];
    }
  }

  @Override
  public boolean supportsKeywords(){
    return true;
  }

  @Override
  public Value eval0(
      EvalPath evalPath,
      String[] keywords,
      Value[] value,
      AppianScriptContext context) throws ScriptException {

    if (keywords == null) {
      return eval(evalPath, value, context);
    }

    // Non-expression values fill args from index 0 in keyword order, and the expression is placed
    // in the last slot. For example, keywords ["expression","t1"] with values [E, T1] give args
    // [T1, E].
    Value[] args = new Value[value.length];
    int argsCounter = 0;

    Value expressionValue = null;

    for (int i = 0; i < keywords.length; i++) {
      if ("expression".equals(keywords[i])) {
        expressionValue = value[i];
      } else {
        args[argsCounter] = value[i];
        argsCounter++;
      }
    }
    // Without an "expression" keyword there is no value to return, so the call fails here rather
    // than passing a null last argument to eval.
    if (expressionValue == null) {
      throw new IllegalArgumentException("The 'expression' parameter must not be null when using keywords");
    }
    args[value.length - 1] = expressionValue;

    return eval(evalPath, args, context);
  }
}
