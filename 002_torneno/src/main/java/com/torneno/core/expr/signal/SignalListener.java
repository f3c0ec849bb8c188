package com.torneno.core.expr.signal;

import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.portable.Value;

/**
 * Interface that exposes the low level events that it is possible to listen for when using signals:
 * signal creation, evaluation, evaluation errors and propagation.
 */
public interface SignalListener {

  /**
   * [creation]
   * @param signal New signal that was created
   */
  void onNewSignal(Signal signal);

  /**
   * [evaluation]
   * @param source the evalPath that is being evaluated
   * @param update the code that's being evaluated
   * @param after the value after evaluation is finished
   */
  void onEvaluation(EvalPath source, Tree update, Value<?> after);

  /**
   * [evaluation]
   * @param source the evalPath that is being evaluated
   * @param update the code that's being evaluated
   */
  void onError(EvalPath source, Tree update);

  /**
   * [propagation]
   * @param signal the target that is being updated
   */
  void onSend(Signal signal);
}
