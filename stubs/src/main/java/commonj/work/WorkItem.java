package commonj.work;

/**
 * Stands in for the CommonJ Work and Timer API (commonj.work.WorkItem): the handle of a scheduled
 * {@link Work}. Status values: 1 accepted, 2 rejected, 3 started, 4 completed.
 */
@SuppressWarnings("rawtypes")
public interface WorkItem extends Comparable {
  /**
   * The work once it has run.
   *
   * @throws WorkException when the work failed or was rejected
   */
  Work getResult() throws WorkException;

  int getStatus();
}
