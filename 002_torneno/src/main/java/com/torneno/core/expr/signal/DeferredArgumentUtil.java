/*
 * Computes how many deferred arguments a function signal still expects after its local arguments
 * and any bound signal are combined. Inconsistent counts are logged, not rejected.
 */
package com.torneno.core.expr.signal;

import com.torneno.core.expr.signal.logging.SignalLogger;

import java.util.List;

final class DeferredArgumentUtil {
  private static final SignalLogger LOG = SignalLogger.getLogger(FunctionSignal.class);

  private DeferredArgumentUtil() {
  }

  /**
   * A null bound signal counts as zero binding deferred arguments, which makes the result just the
   * local deferred-literal count.
   */
  static int calculateDeferredArgumentCount(List<Signal> localArgs, Signal boundSignal){
    return calculateDeferredArgumentCount(
      localArgs.size(),
      countDeferredArguments(localArgs),
      boundSignal == null ? 0 : ((AbstractSignal)boundSignal.cast()).getDeferredArgumentCount());
  }

  /**
   * Example: binding expects 3, local args 2, one of them a deferred literal: 3 - 2 + 1 = 2. When
   * the count comes out negative it is still returned after logging.
   */
  private static int calculateDeferredArgumentCount(int localArgumentCount, int localDeferredArgumentCount, int bindingsDeferredArgumentCount) {
    if (bindingsDeferredArgumentCount == 0) {
      return localDeferredArgumentCount;
    }

    if (localArgumentCount > bindingsDeferredArgumentCount) {
      LOG.error("should never have more local args than binding has deferred args, deferred args: "
        + bindingsDeferredArgumentCount + ", local args: " + localArgumentCount);
    }

    // the number of deferred arguments still expected by the lambda
    int remainingDeferredArguments = bindingsDeferredArgumentCount - localArgumentCount;

    remainingDeferredArguments += localDeferredArgumentCount;

    if (remainingDeferredArguments < 0) {
      LOG.error("remaining deferred args should never be negative!: "
        + remainingDeferredArguments);
    }

    return remainingDeferredArguments;
  }

  /**
   * Counting is by runtime class only; the argument's value is not inspected.
   */
  private static int countDeferredArguments(List<Signal> args) {
    int count = 0;
    for (Signal arg : args) {
      if (arg instanceof DeferredArgumentLiteralSignal) {
        count++;
      }
    }
    return count;
  }

}
