package com.torneno.core.evaluationstatus;

/**
 * Used to describe a current CPU usage snapshot
 */
public abstract class ESCpuSnapshot extends EvaluationStatusSnapshot {
	/**
	 * Subclasses define how CPU time is measured; the timestamp is in milliseconds.
	 */
	public ESCpuSnapshot(EvaluationStatus evaluationStatus, long timestampMs){
		super(evaluationStatus, timestampMs);
	}

	/**
	 * @return the total number of CPU time used for the evaluation so far. This keeps track over all
	 * the threads used in the evaluation at this point in time
	 */
	public abstract long getCpuUsageTimeMs();
}
