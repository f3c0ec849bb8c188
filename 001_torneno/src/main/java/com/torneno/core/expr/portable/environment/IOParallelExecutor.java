/*
 * Adapts the IO side of an ExecutorProvider to ParallelExecutor, mirroring the CPU variant.
 * isParallelSupported and getAvailableThreads query the provider's IO figures live on each call.
 * submit passes the callable list to submitIO.
 */
package com.torneno.core.expr.portable.environment;

import com.torneno.core.expr.ListOfScheduledCallable;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.assertions.Preconditions;

  /**
   * IOParallelExecutor is a {@link ParallelExecutor} implementation that uses the IO pool
   * of {@link ExecutorProvider}.
   */
  public class IOParallelExecutor implements ParallelExecutor {
    private final ExecutorProvider executorProvider;
    
    public IOParallelExecutor(ExecutorProvider executorProvider) {
      // Rejecting a null provider here keeps every later method free of null checks.
      Preconditions.checkNotNull(executorProvider, "The executorProvider cannot be null");
      this.executorProvider = executorProvider;
    }
    
    @Override
    public boolean isParallelSupported() {
      return executorProvider.isParallelIOSupported();
    }

    @Override
    public int getAvailableThreads() {
      // The count reflects the provider's IO capacity at the moment of the call and may change
      // before submit runs.
      return executorProvider.remainingCapacityForIO();
    }

    @Override
    public void submit(ListOfScheduledCallable callable) throws ScriptException {
      Preconditions.checkNotNull(callable, "Cannot submit a null ListOfScheduledCallable to the executor");
      callable.submitIO(executorProvider);
    }
}
