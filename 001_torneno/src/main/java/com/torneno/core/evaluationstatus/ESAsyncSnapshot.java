/*
 * Captures the async-evaluation metric objects of one evaluation and exposes their values for
 * tracing. The constructor takes four EvaluationThreadMetric references from the context's
 * per-evaluation metrics. Each getter calls getCurrent() when it is called, so it reports the
 * metric as it stands at read time rather than at construction. The nested EvaluationTag enum
 * pairs each getter with a span tag name, and tagSpanWithValue writes that tag on a SafeTracer.
 */
package com.torneno.core.evaluationstatus;

import com.torneno.core.expr.AppianScriptContextTop;
import com.torneno.core.expr.EvaluationThreadMetric;
import com.torneno.core.expr.PerEvaluationEvaluationMetrics;
import com.torneno.tracing.SafeTracer;

import java.util.Optional;
import java.util.function.Function;

public class ESAsyncSnapshot extends EvaluationStatusSnapshot {

	private final EvaluationThreadMetric asyncThreadsCount;
	private final EvaluationThreadMetric asyncRevertToSerialCount;
	private final EvaluationThreadMetric asyncThreadLatencyMs;

	private final EvaluationThreadMetric asyncRevertToSyncDueToCacheException;

	public ESAsyncSnapshot(EvaluationStatus evaluationStatus, long timestamp) {
		super(evaluationStatus, timestamp);

		AppianScriptContextTop context = evaluationStatus.getContext();
		Optional<PerEvaluationEvaluationMetrics> evaluationMetricsOptional = context.getEvaluationMetrics();

		// If the evaluation context has no per-evaluation metrics, construction fails here with a
		// NullPointerException, so no snapshot can exist without metrics.
		PerEvaluationEvaluationMetrics evaluationMetrics =  evaluationMetricsOptional.orElseThrow(NullPointerException::new);
		this.asyncThreadsCount = evaluationMetrics.getAsyncThreadsCount();
		this.asyncThreadLatencyMs = evaluationMetrics.getAsyncLatencyMs();
		this.asyncRevertToSerialCount = evaluationMetrics.getAsyncThreadRevertToSerialCount();
		this.asyncRevertToSyncDueToCacheException = evaluationMetrics.getAsyncRevertToSyncDueToCacheException();
	}

	public long getAsyncThreadsCount() {
		return asyncThreadsCount.getCurrent();
	}

	public long getAsyncLatencyMs() {
		return this.asyncThreadLatencyMs.getCurrent();
	}

	public long getAsyncRevertToSerialCount() {
		return this.asyncRevertToSerialCount.getCurrent();
	}

	public long getAsyncRevertToSyncDueToCacheException() {
		return this.asyncRevertToSyncDueToCacheException.getCurrent();
	}

	/**
	 * Each constant names one span tag and the getter that supplies its value, so a new async
	 * metric reaches spans only once a constant is added here.
	 */
	enum EvaluationTag {
		ASYNC_THREADS_TOTAL("async.threads.total", ESAsyncSnapshot::getAsyncThreadsCount),
		ASYNC_LATENCY("async.latency.ms", ESAsyncSnapshot::getAsyncLatencyMs),
		ASYNC_REVERT_TO_SERIAL_COUNT("async.serial.revert.count", ESAsyncSnapshot::getAsyncRevertToSerialCount),
		ASYNC_REVERT_TO_SYNC_DUE_TO_CACHE_EXCEPTION_COUNT("async.revert.sync.cacheException.count", ESAsyncSnapshot::getAsyncRevertToSyncDueToCacheException),
		;

		private final String tag;
		private final Function<ESAsyncSnapshot, Long> valueGetter;

		EvaluationTag(String tag, Function<ESAsyncSnapshot, Long> valueGetter) {
			this.tag = tag;
			this.valueGetter = valueGetter;
		}

		/**
		 * Sets the tag only for positive values, so a getter returning 0 or less leaves the span
		 * without that tag.
		 */
		public void tagSpanWithValue(SafeTracer tracer, ESAsyncSnapshot snapShot) {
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
