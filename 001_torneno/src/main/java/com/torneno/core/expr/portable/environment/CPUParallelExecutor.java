/*
 * Adapts the CPU side of an ExecutorProvider to ParallelExecutor. Support and the free thread
 * count are read from the provider on every call, never cached. Submission hands the callable list
 * to its own submitCPU with that provider.
 */
package com.torneno.core.expr.portable.environment;

import com.torneno.core.expr.ListOfScheduledCallable;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.assertions.Preconditions;

/**
 * CPUParallelExecutor is a {@link ParallelExecutor} implementation that uses the CPU pool
 * of {@link ExecutorProvider}.
 */
public class CPUParallelExecutor implements ParallelExecutor {
  private final ExecutorProvider executorProvider;
  
  public CPUParallelExecutor(ExecutorProvider executorProvider) {
    // A null provider fails at construction rather than at the first call.
    Preconditions.checkNotNull(executorProvider, "The executorProvider cannot be null");
    this.executorProvider = executorProvider;
  }
  
  @Override
  public boolean isParallelSupported() {
    return executorProvider.isParallelCPUSupported();
  }

  @Override
  public int getAvailableThreads() {
    return executorProvider.remainingCapacityForCPU();
  }

  @Override
  public void submit(ListOfScheduledCallable callable) throws ScriptException {
    Preconditions.checkNotNull(callable, "Cannot submit a null ListOfScheduledCallable to the executor");
    // Scheduling is left to the callable list itself; this class only picks the CPU path.
    callable.submitCPU(executorProvider);
  }
}
