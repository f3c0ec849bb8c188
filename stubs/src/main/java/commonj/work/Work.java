package commonj.work;

/**
 * Stands in for the CommonJ Work and Timer API (commonj.work.Work): a unit of work that a
 * {@link WorkManager} runs.
 */
public interface Work extends Runnable {
}
