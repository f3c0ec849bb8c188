package commonj.work;

/**
 * Stands in for the CommonJ Work and Timer API (commonj.work.WorkListener): told of the progress
 * of scheduled work.
 */
public interface WorkListener {
}
