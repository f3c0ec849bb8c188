package commonj.work;

/**
 * Stands in for the CommonJ Work and Timer API (commonj.work.WorkException): work could not be
 * scheduled or failed.
 */
public class WorkException extends Exception {
  private static final long serialVersionUID = 1L;

  public WorkException() {
  }

  public WorkException(Throwable cause) {
    super(cause);
  }
}
