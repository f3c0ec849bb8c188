/*
 * Copies summary figures of one evaluation out of its context at construction time and keeps them
 * as plain values, so later reads do not change as the evaluation goes on. The constructor reads
 * plugin-call counts, sync-state waits, and HOF bloom and depth from the per-evaluation metrics.
 * It also takes a snapshot of the literal object reference metrics and size figures for the
 * evaluation path segments. EvaluationTag picks five of these figures, including the inherited
 * elapsed time, and writes the positive ones as span tags.
 */
package com.torneno.core.evaluationstatus;

import com.torneno.core.expr.AppianScriptContextTop;
import com.torneno.core.expr.LiteralObjectReferenceMetrics;
import com.torneno.core.expr.PerEvaluationEvaluationMetrics;
import com.torneno.tracing.SafeTracer;

import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

public class ESSummarySnapshot extends EvaluationStatusSnapshot {
	
	private final long activePluginCallCount;
	private final long activePluginCallCountMax;
	private final long evalPathCodeTableCount;
	private final long evalPathCodeTableMaxKeyLength;
	private final long syncStateWaitMillis;
	private final long syncStateWaitCount;
	private final long maxHofBloom;
	private final long maxHofDepth;
	private final Collection<LiteralObjectReferenceMetrics.Snapshot> literalObjectReferenceMetrics;

	
	protected ESSummarySnapshot(EvaluationStatus evaluationStatus, long timestampMs) {
		super(evaluationStatus, timestampMs);
		AppianScriptContextTop context = evaluationStatus.getContext();
		Optional<PerEvaluationEvaluationMetrics> evaluationMetricsOptional = context.getEvaluationMetrics();
		// If the context has no per-evaluation metrics, this throws a NullPointerException and no
		// snapshot is built.
		PerEvaluationEvaluationMetrics evaluationMetrics = evaluationMetricsOptional.orElseThrow(NullPointerException::new);
		this.activePluginCallCount = evaluationMetrics.getCurrentActivePluginCallCount();
		this.activePluginCallCountMax = evaluationMetrics.getMaxActivePluginCallCount();

		this.literalObjectReferenceMetrics = context.getLiteralObjectReferenceMetrics().getSnapshot();

		String[] keys = context.evalPathSegmentsAsStringArray();
		// The count includes null entries, while the maximum length skips them, and an empty or
		// all-null array gives 0. For example, {"ab", null, "xyz"} yields a count of 3 and a
		// maximum key length of 3.
		this.evalPathCodeTableCount = keys.length;
		this.evalPathCodeTableMaxKeyLength = Arrays.stream(keys)
				.filter(Objects::nonNull)
				.mapToInt(String::length)
				.max()
				.orElse(0);
		
		this.syncStateWaitMillis = evaluationMetrics.getSyncStateWaitMillis();
		this.syncStateWaitCount = evaluationMetrics.getSyncStateWaitCount();
		
		this.maxHofBloom = evaluationMetrics.getMaxHofBloom();
		this.maxHofDepth = evaluationMetrics.getMaxHofDepth();
	}
	
	public long getActivePluginCallCount() {
		return this.activePluginCallCount;
	}
	
	public long getActivePluginCallCountMax() {
		return this.activePluginCallCountMax;
	}

	public long getSyncStateWaitMillis() {
		return syncStateWaitMillis;
	}

	public long getSyncStateWaitCount() {
		return syncStateWaitCount;
	}

	public long getMaxHofBloom() {
		return maxHofBloom;
	}

	public long getMaxHofDepth() {
		return maxHofDepth;
	}

	public long getEvalPathCodeTableCount() {
		return evalPathCodeTableCount;
	}

	public long getEvalPathCodeTableMaxKeyLength() {
		return evalPathCodeTableMaxKeyLength;
	}

	public Collection<LiteralObjectReferenceMetrics.Snapshot> getLiteralObjectReferenceMetrics() {
		return literalObjectReferenceMetrics;
	}

	enum EvaluationTag {
		/**
		 * EVALUATION_TIME uses the inherited getElapsedMillis. The enum's
		 * Function<ESSummarySnapshot, Long> accepts it because ESSummarySnapshot extends
		 * EvaluationStatusSnapshot.
		 */
		EVALUATION_TIME("total.evaluation.ms", EvaluationStatusSnapshot::getElapsedMillis),
		HOF_MAX_BLOOM("hof.maxBloom", ESSummarySnapshot::getMaxHofBloom),
		HOF_MAX_DEPTH("hof.maxDepth", ESSummarySnapshot::getMaxHofDepth),
		SYNC_STATE_WAIT_COUNT("syncState.waitCount", ESSummarySnapshot::getSyncStateWaitCount),
		SYNC_STATE_WAIT_TIME("syncState.waitTime.ms", ESSummarySnapshot::getSyncStateWaitMillis);

		private final String tag;
		private final Function<ESSummarySnapshot, Long> valueGetter;
		EvaluationTag(String tag, Function<ESSummarySnapshot, Long> valueGetter){
			this.tag = tag;
			this.valueGetter = valueGetter;
		}

		/**
		 * Skips values of zero or below, so a sync-state wait count of 0, for example, leaves no
		 * tag on the span.
		 */
		public void tagSpanWithValue(SafeTracer tracer, ESSummarySnapshot snapShot){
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
