package com.torneno.core.expr.portable.environment;

import com.torneno.core.expr.ListOfScheduledCallable;
import com.torneno.core.expr.exceptions.ScriptException;

/**
 * One thread pool behind a common interface, so callers can check support and capacity before
 * submitting.
 */
public interface ParallelExecutor {
  
  /**
   * Is parallel processing available.
   * 
   * @return boolean true if parallel processing is supported
   */
  boolean isParallelSupported();

  /**
   * Get the count of unused threads available in the pool.
   * 
   * @return number of unused threads
   */
  int getAvailableThreads();

  /**
   * Submit the callable for execution.
   * 
   * @param callables list of threads to execute
   * @throws {@link ScriptException}  if something goes wrong
   */
  void submit(ListOfScheduledCallable callables) throws ScriptException;
}
