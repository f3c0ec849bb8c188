package commonj.work;

/**
 * Stands in for the CommonJ Work and Timer API (commonj.work.WorkRejectedException): the work
 * was rejected or cancelled before it ran.
 */
public class WorkRejectedException extends WorkException {
  private static final long serialVersionUID = 1L;

  public WorkRejectedException() {
  }
}
