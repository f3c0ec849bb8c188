package commonj.work;

import java.util.Collection;

/**
 * Stands in for the CommonJ Work and Timer API (commonj.work.WorkManager): runs {@link Work}
 * and waits for it.
 */
@SuppressWarnings("rawtypes")
public interface WorkManager {
  /**
   * Wait timeout meaning: do not wait.
   */
  long IMMEDIATE = 0L;

  /**
   * Wait timeout meaning: wait until the work ends.
   */
  long INDEFINITE = Long.MAX_VALUE;

  WorkItem schedule(Work work) throws WorkException, IllegalArgumentException;

  WorkItem schedule(Work work, WorkListener workListener) throws WorkException, IllegalArgumentException;

  /**
   * @return true when all the work items ended within the timeout (milliseconds)
   */
  boolean waitForAll(Collection workItems, long timeoutMs) throws InterruptedException, IllegalArgumentException;

  /**
   * @return the work items that ended within the timeout (milliseconds)
   */
  Collection waitForAny(Collection workItems, long timeoutMs) throws InterruptedException, IllegalArgumentException;
}
