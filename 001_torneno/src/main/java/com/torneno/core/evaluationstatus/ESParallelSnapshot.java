/*
 * Holds references to the parallel-evaluation metrics of one evaluation and reports them for
 * tracing. The constructor pulls seven EvaluationThreadMetric objects from the context's
 * per-evaluation metrics and fails with a NullPointerException when the context has none. Getters
 * read each metric when called, so their results follow the metric as it stands at read time.
 * EvaluationTag maps six of these getters to span tag names and writes them to a SafeTracer.
 */
package com.torneno.core.evaluationstatus;

import com.torneno.core.expr.AppianScriptContextTop;
import com.torneno.core.expr.EvaluationThreadMetric;
import com.torneno.core.expr.PerEvaluationEvaluationMetrics;
import com.torneno.tracing.SafeTracer;

import java.util.Optional;
import java.util.function.Function;

public class ESParallelSnapshot extends EvaluationStatusSnapshot {

	private final EvaluationThreadMetric threadsCount;
	private final EvaluationThreadMetric futureEvaluationMillis;
	private final EvaluationThreadMetric latencyMs;
	private final EvaluationThreadMetric revertToSerialCount;
	private final EvaluationThreadMetric parentWaitMillis;
	private final EvaluationThreadMetric waitInstances;
	private final EvaluationThreadMetric workInstances;

	public ESParallelSnapshot(EvaluationStatus evaluationStatus, long timestamp) {
		super(evaluationStatus, timestamp);

		AppianScriptContextTop context = evaluationStatus.getContext();
		Optional<PerEvaluationEvaluationMetrics> evaluationMetricsOptional = context.getEvaluationMetrics();

		PerEvaluationEvaluationMetrics evaluationMetrics =  evaluationMetricsOptional.orElseThrow(NullPointerException::new);
		this.threadsCount = evaluationMetrics.getParallelThreadsCount();
		this.futureEvaluationMillis = evaluationMetrics.getParallelEvaluationMillis();
		this.parentWaitMillis = evaluationMetrics.getParentWaitMillis();
		this.latencyMs = evaluationMetrics.getParallelLatencyMs();
		this.revertToSerialCount = evaluationMetrics.getParallelThreadRevertToSerialCount();
		this.waitInstances = evaluationMetrics.getParallelWaitInstances();
		this.workInstances = evaluationMetrics.getParallelWorkInstances();
	}

	/**
	 * This is the only getter that reads getMax() instead of getCurrent(). It reports the largest
	 * value the thread-count metric has held, while getTotalParallelThreads reads the same
	 * metric's current value.
	 */
	public long getMaxPerSplitpointParallelThreads() {
		return this.threadsCount.getMax();
	}

	public long getTotalParallelThreads() {
		return this.threadsCount.getCurrent();
	}

	public long getFutureEvaluationMillis() {
		return this.futureEvaluationMillis.getCurrent();
	}

	public long getParentWaitMillis() {
		return this.parentWaitMillis.getCurrent();
	}

	/**
	 * Wait and work instance counts are exposed only through these getters. No EvaluationTag
	 * constant refers to them, so tagSpanWithValue never writes them to a span.
	 */
	public long getWaitInstances(){
		return this.waitInstances.getCurrent();
	}

	public long getWorkInstances(){
		return this.workInstances.getCurrent();
	}

	public long getLatencyMs() {
		return this.latencyMs.getCurrent();
	}

	public long getRevertToSerialCount() {
		return this.revertToSerialCount.getCurrent();
	}

	enum EvaluationTag {
		PARALLEL_THREADS_MAX("parallel.threads.splitpoint.max", ESParallelSnapshot::getMaxPerSplitpointParallelThreads),
		PARALLEL_THREADS_TOTAL("parallel.threads.total", ESParallelSnapshot::getTotalParallelThreads),
		TOTAL_PARALLEL_EVALUATION_MILLIS("parallel.future.evaluation.ms", ESParallelSnapshot::getFutureEvaluationMillis),
		PARENT_WAIT_TIME_MILLIS("parallel.parent.wait.ms", ESParallelSnapshot::getParentWaitMillis),
		PARALLEL_LATENCY("parallel.latency.ms", ESParallelSnapshot::getLatencyMs),
		PARALLEL_REVERT_TO_SERIAL_COUNT("parallel.serial.revert.count", ESParallelSnapshot::getRevertToSerialCount),

		;
		private final String tag;
		private final Function<ESParallelSnapshot, Long> valueGetter;
		EvaluationTag(String tag, Function<ESParallelSnapshot, Long> valueGetter) {
			this.tag = tag;
			this.valueGetter = valueGetter;
		}

		/**
		 * Writes the tag only for a value above zero. For example, a revert-to-serial count of 0
		 * adds nothing, while a count of 3 sets parallel.serial.revert.count to 3.
		 */
		public void tagSpanWithValue(SafeTracer tracer, ESParallelSnapshot snapShot) {
			long value = valueGetter.apply(snapShot);
			if (value > 0) {
				tracer.setTag(this.tag, value);
			}
		}

		@Override
		public String toString() {
			return this.tag;
		}
	}
}
